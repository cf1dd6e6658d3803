package com.lanlelor.android.media;

/**
 * Receives progress and the final outcome of one file download; the player's implementation
 * expects progress as a value for its donut progress view.
 */
public interface FileDownloadCallBack {

	/**
	 * Called when file is downloaded
	 */
	void onDownloadComplete();

	/**
	 * Called when it is required to update progress of file download
	 * @param progress percentage of progress
	 */
	void onDownloadProgress(Integer progress);

	/**
	 * Called when download has failed
	 */
	void onDownloadFailed();
}
