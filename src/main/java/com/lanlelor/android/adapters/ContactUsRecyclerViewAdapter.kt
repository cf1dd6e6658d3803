/*
 * Shows the contact-us attachments from the view model's attachments LiveData as a list of
 * thumbnails, each showing its compression, upload and file-check state. Both the row count and
 * the row data are read from that LiveData's current value, so the adapter keeps no copy of the
 * list. Each bind first resets every status view. It then applies compression state, then upload
 * state, then file-check state, and a later step can override the views and error-icon handlers
 * set by an earlier one. Remove and retry actions go to the view model, and open actions start an
 * activity from the application context.
 */
package com.lanlelor.android.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanlelor.android.basirly.ImageDetailsActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.basirly.VideoActivity
import com.lanlelor.android.model.ContactUsViewModel
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility

/**
 * viewModel supplies the attachment list and handles remove and retry. rootView is used only as
 * the anchor for the snackbars shown from the error icons.
 */
class ContactUsRecyclerViewAdapter(private var viewModel: ContactUsViewModel, private val rootView: View) : RecyclerView.Adapter<ContactUsRecyclerViewHolder>() {

    /**
     * A null list value counts as zero rows, so the list is empty until the view model has set any
     * attachments.
     */
    override fun getItemCount(): Int {
        val l = viewModel.attachments.value
        return if (l != null) {
            l.size
        } else 0
    }

    // init view fields
    override fun onBindViewHolder(holder: ContactUsRecyclerViewHolder, position: Int) {

        // we are going to reset those fields and make them re-init per hierarchy for simplicity logic and visibility
        holder.loader.visibility = View.GONE
        holder.playIcon.visibility = View.GONE
        holder.loaderLayout.visibility = View.GONE
        // Restoring the alpha matters because failed items are dimmed to 0.2, and a recycled
        // holder would otherwise keep that dimming.
        holder.icon.alpha = 1.0f
        holder.errorIcon.visibility = View.GONE
        holder.retryIcon.visibility = View.GONE

        viewModel.attachments.value.let { value ->
            if (value != null) {
                // If the entry at this position is null, the row keeps the reset state set above.
                value[position].let { statusObject ->
                    if (statusObject != null) {
                        with(MyUtility.appContext) {
                            with(Glide.with(this)) {
                                // Glide is bound to the application context, so the load is not
                                // tied to an activity's lifecycle. The thumbnail comes from the
                                // media uri, not from filePath().
                                load(statusObject.media().uri).into(holder.icon)
                            }
                        }
                        // Removal is delegated to the view model, which owns the list this adapter
                        // reads.
                        holder.xButton.setOnClickListener {
                            removeItem(statusObject)
                        }

                        // Taps do nothing until compression reaches SUCCESS. The viewer receives
                        // filePath(), not the uri used for the thumbnail.
                        holder.icon.setOnClickListener {
                            Log.d("Binding", "The binding is called $position and adapter pos ${statusObject.position()}")
                            // we will open the video or the image
                            // only once the compression has succeeded
                            if (statusObject.compressionStatus() == ContactUsViewModel.OperationStatus.SUCCESS) {
                                // compression succeeded
                                if (statusObject.media().isVideo) {
                                    // this is a video
                                    with(Intent(MyUtility.appContext, VideoActivity::class.java)) {
                                        // launch the video activity
                                        putExtra(Constants.EXTRA_VIDEO_PATH, statusObject.filePath())
                                        // NEW_TASK is required because the activity is started
                                        // from the application context rather than from an
                                        // Activity.
                                        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        MyUtility.appContext.startActivity(this)
                                    }
                                } else {
                                    // we should open the image
                                    with(Intent(MyUtility.appContext, ImageDetailsActivity::class.java)) {
                                        putExtra(Constants.EXTRA_IMAGE_PATH, statusObject.filePath())
                                        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        MyUtility.appContext.startActivity(this)
                                    }
                                }
                            }
                        }

                        // keep the item's own position instead of relying on the adapter position
                        statusObject.updatePosition(position)
                        // at first check if the file has been compressed for images or is under loading phase or the compression has failed
                        val pv = holder.progressLoader
                        // Compression and upload share one progress bar, and compression fills the
                        // first half: 60% compressed shows 30. While compression is running, the
                        // upload state is not checked at all.
                        if (statusObject.compressionStatus() == ContactUsViewModel.OperationStatus.LOADING) {
                            holder.loaderLayout.visibility = View.VISIBLE
                            pv.progress = statusObject.compressionProgress() / 2 // this is for compression
                        } else {
                            // A compression error dims the item and offers a retry of the
                            // compression. The error icon's message can still be replaced by an
                            // upload or file-check handler further down.
                            if (statusObject.compressionStatus() == ContactUsViewModel.OperationStatus.ERROR) {
                                holder.errorIcon.visibility = View.VISIBLE
                                holder.errorIcon.setOnClickListener {
                                    MyUtility.showSnackbar(MyUtility.appContext.getString(R.string.compression_failed_due_to_an_error_please_try_again), rootView)
                                }

                                holder.retryIcon.visibility = View.VISIBLE
                                holder.retryIcon.setOnClickListener {
                                    viewModel.retryCompression(statusObject)
                                }

                                holder.icon.alpha = 0.2f
                            } else if (statusObject.compressionStatus() == ContactUsViewModel.OperationStatus.FILE_NOT_SUPPORTED) {
                                holder.errorIcon.visibility = View.VISIBLE
                                holder.errorIcon.setOnClickListener {
                                    MyUtility.showSnackbar(MyUtility.appContext.getString(R.string.file_not_supported), rootView)
                                }
                            }
                            if (statusObject.uploadStatus() == ContactUsViewModel.OperationStatus.LOADING) {
                                holder.loaderLayout.visibility = View.VISIBLE
                                // For videos, upload fills the second half of the bar, so 40%
                                // uploaded shows 70. Images use the full range, so 40% uploaded
                                // shows 40.
                                if (statusObject.media().isVideo) {
                                    pv.progress = 50 + statusObject.uploadProgress() / 2 // this is for uploading
                                } else pv.progress = statusObject.uploadProgress()
                            } else {
                                // A failed upload retries the upload rather than the compression.
                                // Its handlers replace any set earlier for a compression error.
                                if (statusObject.uploadStatus() == ContactUsViewModel.OperationStatus.ERROR) {
                                    holder.errorIcon.visibility = View.VISIBLE
                                    holder.errorIcon.setOnClickListener {
                                        MyUtility.showSnackbar(MyUtility.appContext.getString(R.string.upload_failed_retry), rootView)
                                    }

                                    holder.icon.alpha = 0.2f

                                    holder.retryIcon.visibility = View.VISIBLE
                                    holder.retryIcon.setOnClickListener {
                                        viewModel.retryUpload(statusObject)
                                    }
                                } else if (statusObject.uploadStatus() == ContactUsViewModel.OperationStatus.SUCCESS) {
                                    // an uploaded video shows the play icon
                                    if (statusObject.media().isVideo) {
                                        holder.playIcon.visibility = View.VISIBLE
                                    }
                                }
                                // This is reached only when neither compression nor upload is
                                // LOADING, so the progress area stays hidden.
                                holder.loaderLayout.visibility = View.GONE
                            }
                        }

                        // Any file-check result other than success or NONE counts as a failure. It
                        // is applied last, so its dimming, error icon and message override the
                        // compression and upload states. A video also gets its play icon here.
                        if (statusObject.fileCheckStatus() != ContactUsViewModel.FileCheckStatus.FILE_CHECK_SUCCESS && statusObject.fileCheckStatus() != ContactUsViewModel.FileCheckStatus.NONE) {
                            // this is a video icon visibility
                            if (statusObject.media().isVideo) {
                                holder.playIcon.visibility = View.VISIBLE
                            }
                            holder.errorIcon.visibility = View.VISIBLE
                            holder.icon.alpha = 0.2f
                            holder.errorIcon.setOnClickListener {
                                MyUtility.showSnackbar(MyUtility.appContext.getString(statusObject.fileCheckStatus().messageRes()), rootView)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun removeItem(item: ContactUsViewModel.AttachMediaStatusObject) {
        viewModel.removeMedia(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactUsRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_contact_us_item, null)
        return ContactUsRecyclerViewHolder(view)
    }
}
