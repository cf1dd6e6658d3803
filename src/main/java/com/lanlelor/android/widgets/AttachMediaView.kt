/*
 * A RelativeLayout widget for attaching media. It lets the user add images or videos from the
 * gallery, from a camera photo that is then cropped, or from a camera video. Each result is turned
 * into MediaObjects and passed to ContactUsViewModel.addMedia, and a horizontal RecyclerView
 * reflects the view model's change statuses. Intents are started through the hosting Activity, so
 * that activity must forward its results to handleActivityResult. The request codes are 101 for
 * the gallery, 100 for a photo, 99 for a video and 203 for the crop result. The view model and
 * root must be set before the first refreshAdapter.
 */
package com.lanlelor.android.widgets

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlelor.android.adapters.ContactUsRecyclerViewAdapter
import com.lanlelor.android.basirly.R
import com.lanlelor.android.gallery.GalleryActivity
import com.lanlelor.android.gallery.GallerySelectEnum
import com.lanlelor.android.gallery.MediaObject
import com.lanlelor.android.model.ContactUsViewModel
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.PermissionUtils
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.util.UUID

class AttachMediaView : RelativeLayout {
	/**
	 * Passed to the adapter when refreshAdapter first creates it, so it must be assigned before
	 * that call.
	 */
	lateinit var root: View
	private lateinit var recyclerView: RecyclerView
	private var adapter: ContactUsRecyclerViewAdapter? = null
	
	/**
	 * Upper bound on attached items, used both for the gallery selection limit and for
	 * canAddImages.
	 */
	private var maxImages = 5
	
	/**
	 * Must be set through setContactUsViewModel before any result is handled or the adapter is
	 * refreshed; reading it earlier throws UninitializedPropertyAccessException.
	 */
	private lateinit var contactUsViewModel: ContactUsViewModel

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		initView()
	}
	
	fun initView() {
		inflate(context, R.layout.widget_attach_media, this)
		val horizontalLayout = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
		recyclerView = findViewById(R.id.contact_us_recycler_view)
		recyclerView.layoutManager = horizontalLayout
	}
	
	fun setContactUsViewModel(contactUsViewModel: ContactUsViewModel) {
		this.contactUsViewModel = contactUsViewModel
	}
	
	fun setMaxImages(maxImages: Int) {
		this.maxImages = maxImages
	}
	
	/**
	 * Any result other than RESULT_OK is ignored, as are request codes not listed here.
	 */
	fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if(resultCode == Activity.RESULT_OK) {
			when(requestCode) {
				99 -> {
					var s: String?
					if(MyUtility.isExternalStorageMounted())
						s = MyUtility.getPictureFilePath(context, pendingCaptureUuid, Constants.MP4)
					else if(data!=null)
						s = data.data?.path
					else
						s = null
					
					val mediaObject = MediaObject().apply {
						isVideo = true
						previewPath = s
						filePath = previewPath
						fileSize = File(filePath).length()
						extension = Constants.MP4
					}
					val mediaObjectArray = listOf(mediaObject)
					
					contactUsViewModel.addMedia(mediaObjectArray)
				}
				// The photo is not added directly. The captured file, or the returned URI, goes to
				// the crop activity, and its result comes back under code 203.
				100 -> {
					if(MyUtility.isExternalStorageMounted()) {
						startCrop(MyUtility.getFileUri(context, File(MyUtility.getPictureFilePath(context, Constants.CAPTURED_IMAGE_NAME, Constants.JPG))))
					} else if(data!=null) {
						startCrop(data.data)
					}
				}
				// This is the CropImage result started by startCrop; the cropped file's path
				// serves as both the preview and the file.
				203 -> {
                    val mediaObject = MediaObject().apply {
	                    previewPath = CropImage.getActivityResult(data).uri.path
	                    filePath = CropImage.getActivityResult(data).uri.path
	                    extension = Constants.JPG
	                    isVideo = false
	                    isSelected = false
                    }
                    val mediaObjectArray = listOf(mediaObject)
                    
                    contactUsViewModel.addMedia(mediaObjectArray)
				}
				101 -> {
					if(data!=null) {
						// The gallery returns its picks under the "selected" extra; a missing list
						// adds nothing.
						val mediaObjects = data.getParcelableArrayListExtra<MediaObject>("selected")
						mediaObjects?.let {contactUsViewModel.addMedia(it)}
					}
				}
			}
		}
	}
	
	/**
	 * Reports zero until refreshAdapter has created the adapter.
	 */
	private fun getCurrentImagesCount(): Int = adapter?.itemCount ?: 0
	
	private fun launchGallery() {
		val intent = Intent(context, GalleryActivity::class.java)
		// Allows only the remaining slots; for example, maxImages 5 with 2 items shown lets the
		// gallery select 3.
		intent.putExtra(Constants.EXTRA_MAX_SELECTION, maxImages - getCurrentImagesCount())
		intent.putExtra(Constants.EXTRA_SELECT_TYPE, GallerySelectEnum.All)
		(context as Activity).startActivityForResult(intent, 101)
	}
	
	private fun launchCameraIntent(intentAction: String, requestColde: Int, fileExt: String, uuid : String) {
		var intent : Intent = Intent(intentAction)
		
		// EXTRA_OUTPUT is supplied only when storage is mounted. Otherwise the capture comes back
		// as the result intent's data, which handleActivityResult reads.
		if(MyUtility.isExternalStorageMounted())
			intent.putExtra(MediaStore.EXTRA_OUTPUT, MyUtility.getFileUri(context, File(MyUtility.getPictureFilePath(context, uuid, fileExt))))
		
		intent.putExtra("return-data", true)
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		
		(context as Activity).startActivityForResult(intent, requestColde)
	}
	
	private fun startCrop(imageUri: Uri?) {
		val builder = CropImage.activity(imageUri).setCropMenuCropButtonIcon(R.drawable.baseline_done_outline_white_36)
		builder.start(context as Activity)
	}
	
	private fun showPickerDialog() {
		val pickerDialogPosItems = arrayOf<CharSequence>(
			context.getString(R.string.upload_choose_from_gallery),
			context.getString(R.string.take_picture),
			context.getString(R.string.take_video)
		)
		
		val builder = AlertDialog.Builder(context)
		
		// Item 0 opens the gallery, item 1 takes a photo and item 2 records a video. The camera
		// options do nothing on a device without a camera.
		builder.setItems(pickerDialogPosItems) { dialogInterface: DialogInterface, which: Int ->
			when(which) {
				0 -> launchGallery()
				1 -> if(MyUtility.hasCamera()) {
					val extension = Constants.JPG
					launchCameraIntent(MediaStore.ACTION_IMAGE_CAPTURE, 100, extension, Constants.CAPTURED_IMAGE_NAME)
				}
				2 -> {
					// A fresh id is made before each video capture so that code 99 can rebuild the
					// same output path. It is stored in the companion object, so it is shared by
					// all instances.
					pendingCaptureUuid = UUID.randomUUID().toString()
					if(MyUtility.hasCamera())
						launchCameraIntent(MediaStore.ACTION_VIDEO_CAPTURE, 99, Constants.MP4, pendingCaptureUuid)
				}
				else -> {
					pendingCaptureUuid = UUID.randomUUID().toString()
					if(MyUtility.hasCamera())
						launchCameraIntent(MediaStore.ACTION_VIDEO_CAPTURE, 99, Constants.MP4, pendingCaptureUuid)
				}
			}
		}
		val dialog = builder.create()
		dialog.setCancelable(true)
		dialog.show()
	}
	
	fun requestPickMedia() {
		// When permission is missing, the request goes out with code 116. This method does not
		// reopen the picker after the permission is granted.
		if(PermissionUtils.hasMediaPermissions(context as Activity))
			showPickerDialog()
		else
			PermissionUtils.requestMediaPermissions(context as Activity, 116)
	}
	
	/**
	 * The first call only creates and attaches the adapter, with animations off. Later calls
	 * replay each pending status as a RecyclerView notification.
	 */
	fun refreshAdapter() {
		if(adapter!=null) {
			val statuses = contactUsViewModel.attachMediaStatuses.value
			statuses!!.let {
				val statusesIterator = it.iterator()
				while(statusesIterator.hasNext()) {
					val status = statusesIterator.next()
					when(status.changeType) {
						AdapterChangeType.ADD -> {
							adapter?.notifyItemInserted(status.position())
							recyclerView.scrollToPosition(0)
						}
						AdapterChangeType.REMOVE -> {
							adapter?.notifyItemRemoved(status.position())
							// After a removal, the following items shift, so the positions from 0
							// onward are rebound.
							adapter?.notifyItemRangeChanged(0, adapter!!.itemCount - 1)
						}
						AdapterChangeType.UPDATE -> {
							adapter?.notifyItemChanged(status.position())
						}
						AdapterChangeType.VOID -> {
							
						}
					}
					// Resetting to VOID ensures each change is notified only once, even if
					// refreshAdapter runs again.
					status.changeType = AdapterChangeType.VOID
				}
			}
		} else {
			adapter = ContactUsRecyclerViewAdapter(contactUsViewModel, root)
			recyclerView.itemAnimator = null
			recyclerView.adapter = adapter
		}
	}
	
	/**
	 * True before any adapter exists; otherwise, with maxImages 5, 4 items give true and 5 give
	 * false.
	 */
	fun canAddImages() = adapter==null || adapter?.itemCount!! < maxImages
	
	enum class AdapterChangeType {
		/**
		 * VOID marks a status with no pending change.
		 */
		VOID,
		ADD,
		REMOVE,
		UPDATE
	}
	
	interface ProgressListener {
		fun onProgress(percentage: Int)
	}
	
	companion object {
		private var pendingCaptureUuid: String = ""
	}
}
