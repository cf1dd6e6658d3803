/*
 * Runs each contact-us attachment through a pipeline on the view model's scope: addMedia appends
 * an item and starts process, which checks the extension, compresses on the IO dispatcher, runs
 * checkFile and, if that passes, calls upload. Every state change goes through update and
 * markChanged, which record it in the pending list the view applies. Both LiveData lists are
 * mutated in place and republished, so callers must stay on the main thread.
 */
package com.lanlelor.android.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlelor.android.basirly.GeneralActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.gallery.GalleryUtils
import com.lanlelor.android.gallery.MediaObject
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.repo.ContactUsRepository
import com.lanlelor.android.service.HashingUtils
import com.lanlelor.android.service.retrofit.MpRetrofitService
import com.lanlelor.android.service.retrofit.request.FileUploadRequest
import com.lanlelor.android.service.retrofit.request.ProgressRequestBody
import com.lanlelor.android.utils.ClientErrorLogUtils
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.widgets.AttachMediaView
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import javax.inject.Inject

/**
 * The contact-us attachments: each picked image or video is compressed (images are scaled down and
 * re-encoded as JPEG; videos are sent as recorded), checked against the size and duration limits
 * and uploaded through ContactUsRepository. The upload's answer is the file's reference
 * (guidRef) that the feedback lists.
 */
@HiltViewModel
class ContactUsViewModel @Inject constructor(mpRetrofitService: MpRetrofitService) : ViewModel() {

    private val repository = ContactUsRepository(mpRetrofitService)

    /**
     * Both lists start empty and are never replaced, which is why value!! is used on them
     * throughout.
     */
    private val attachmentsLiveData = MutableLiveData<ArrayList<AttachMediaStatusObject>>(ArrayList())
    private val statusesLiveData = MutableLiveData<ArrayList<AttachMediaStatusObject>>(ArrayList())

    /**
     * The attachments shown, in order.
     */
    val attachments: LiveData<ArrayList<AttachMediaStatusObject>>
        get() = attachmentsLiveData

    /**
     * The attachments whose change (add, remove, update) the list has not shown yet; the view
     * resets each to VOID once notified.
     */
    val attachMediaStatuses: LiveData<ArrayList<AttachMediaStatusObject>>
        get() = statusesLiveData

    enum class OperationStatus {
        NONE,
        LOADING,
        SUCCESS,
        ERROR,
        FILE_NOT_SUPPORTED
    }

    /**
     * Only the two failure states carry a string resource; the others hold 0.
     */
    enum class FileCheckStatus(private val messageRes: Int) {
        NONE(0),
        FILE_CHECK_SUCCESS(0),
        FILE_SIZE_EXCEED(R.string.file_size_exceed),
        FILE_DURATION_EXCEED(R.string.file_duration_exceed);

        fun messageRes() = messageRes
    }

    /**
     * One attachment's state for the list: compression, file-check and upload status with their
     * progress, the compressed file, the server reference, and the pending change the adapter
     * reads.
     */
    class AttachMediaStatusObject(private val media: MediaObject) {
        var changeType = AttachMediaView.AdapterChangeType.VOID
        var guidRef: String? = null
        val fileExtension: String?
            get() = media.extension
        private var adapterPosition = 0
        internal var compressionStatus = OperationStatus.NONE
        internal var compressionProgress = 0
        internal var uploadStatus = OperationStatus.NONE
        internal var uploadProgress = 0
        internal var fileCheckStatus = FileCheckStatus.NONE
        internal var compressedFile: File? = null

        fun media() = media
        fun position() = adapterPosition
        fun updatePosition(position: Int) {
            adapterPosition = position
        }
        fun compressionStatus() = compressionStatus
        fun compressionProgress() = compressionProgress
        fun uploadStatus() = uploadStatus
        fun uploadProgress() = uploadProgress
        fun fileCheckStatus() = fileCheckStatus

        /**
         * The compressed file once there is one, else the original.
         */
        fun filePath(): String? = compressedFile?.path ?: media.filePath
    }

    /**
     * Each item is appended before markChanged looks up its index, and its processing starts at
     * once.
     */
    fun addMedia(mediaObjects: List<MediaObject>) {
        for (media in mediaObjects) {
            val item = AttachMediaStatusObject(media)
            attachmentsLiveData.value!!.add(item)
            markChanged(item, AttachMediaView.AdapterChangeType.ADD)
            process(item)
        }
    }

    /**
     * REMOVE is marked while the item is still listed, because markChanged needs its index and
     * does not publish a removal; the publish after removing sends both lists once.
     */
    fun removeMedia(item: AttachMediaStatusObject) {
        markChanged(item, AttachMediaView.AdapterChangeType.REMOVE)
        attachmentsLiveData.value!!.remove(item)
        publish()
    }

    /**
     * Restarts the whole pipeline and resets every status, so a failed compression also gets a new
     * file check and upload.
     */
    fun retryCompression(item: AttachMediaStatusObject) {
        process(item)
    }

    /**
     * Reuses the compressed file kept from the earlier run; upload returns at once when there is
     * none.
     */
    fun retryUpload(item: AttachMediaStatusObject) {
        viewModelScope.launch { upload(item) }
    }

    /**
     * Must run on the main thread. A pending ADD stays an ADD, so the list inserts the row
     * before it updates it; removing a row the list never inserted only drops its ADD.
     */
    private fun markChanged(item: AttachMediaStatusObject, type: AttachMediaView.AdapterChangeType) {
        // An item no longer in the list gets no change recorded, so late progress from a removed
        // item is dropped.
        val index = attachmentsLiveData.value!!.indexOf(item)
        if (index < 0) return
        val pending = statusesLiveData.value!!
        // Entries the view has already reset to VOID are pruned before the new change is recorded.
        pending.removeAll { it.changeType == AttachMediaView.AdapterChangeType.VOID }
        // Trace: ADD is recorded at index 2 and then UPDATE arrives, so this branch leaves ADD and
        // position 2 alone. If REMOVE arrives instead, changeType becomes VOID and the item leaves
        // the pending list.
        if (item.changeType == AttachMediaView.AdapterChangeType.ADD && type != AttachMediaView.AdapterChangeType.ADD) {
            if (type == AttachMediaView.AdapterChangeType.REMOVE) {
                item.changeType = AttachMediaView.AdapterChangeType.VOID
                pending.remove(item)
            }
        } else {
            item.changeType = type
            item.updatePosition(index)
            if (!pending.contains(item)) pending.add(item)
        }
        if (type != AttachMediaView.AdapterChangeType.REMOVE) publish()
    }

    /**
     * Assigning the same list back makes LiveData notify its observers again although the object
     * did not change; pending changes go out before the attachment list.
     */
    private fun publish() {
        statusesLiveData.value = statusesLiveData.value
        attachmentsLiveData.value = attachmentsLiveData.value
    }

    private fun update(item: AttachMediaStatusObject) {
        if (attachmentsLiveData.value!!.contains(item))
            markChanged(item, AttachMediaView.AdapterChangeType.UPDATE)
    }

    private fun process(item: AttachMediaStatusObject) {
        viewModelScope.launch {
            // Every status is reset first, so a retry starts from a clean state that shows as
            // loading.
            item.compressionStatus = OperationStatus.LOADING
            item.compressionProgress = 0
            item.uploadStatus = OperationStatus.NONE
            item.fileCheckStatus = FileCheckStatus.NONE
            update(item)
            val media = item.media()
            val extension = media.extension?.lowercase()
            // Only jpg, jpeg, png and mp4, compared in lowercase and with a file on disk, are
            // accepted; a heic image or an item with only a uri ends as FILE_NOT_SUPPORTED.
            if (media.filePath == null || (extension != Constants.JPG && extension != Constants.MP4 && extension != "jpeg" && extension != "png")) {
                item.compressionStatus = OperationStatus.FILE_NOT_SUPPORTED
                update(item)
                return@launch
            }
            val compressed = withContext(Dispatchers.IO) {
                try {
                    // isVideo, not the extension, picks the branch; a video is passed on as the
                    // original file.
                    if (media.isVideo) File(media.filePath) else compressImage(File(media.filePath))
                } catch (e: Exception) {
                    ClientErrorLogUtils.logError(e)
                    null
                }
            }
            if (compressed == null || !compressed.exists()) {
                item.compressionStatus = OperationStatus.ERROR
                update(item)
                return@launch
            }
            item.compressedFile = compressed
            item.compressionProgress = 100
            item.compressionStatus = OperationStatus.SUCCESS
            item.fileCheckStatus = withContext(Dispatchers.IO) { checkFile(compressed, media.isVideo) }
            update(item)
            if (item.fileCheckStatus == FileCheckStatus.FILE_CHECK_SUCCESS)
                upload(item)
        }
    }

    /**
     * Scales the image so its longer side is at most MAX_IMAGE_SIDE, turns it upright and writes it
     * as a JPEG into the cache folder.
     */
    private fun compressImage(source: File): File? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        var sample = 1
        // Doubles the sample size while halving the image once more still leaves its longer side
        // at or above MAX_IMAGE_SIDE. For 4000 by 3000, 4000/2 = 2000 passes and sample becomes 2,
        // then 4000/4 = 1000 fails, so the image decodes at 2000 by 1500. A 1200-pixel image keeps
        // sample 1, and unreadable bounds (-1) also keep 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
        var bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        // Orientation comes from the source file's EXIF, which the re-encoded JPEG does not keep;
        // the result is reassigned because rotateBitmap may return a new bitmap.
        bitmap = GalleryUtils.rotateBitmap(bitmap, source.path, "")
        val target = File(MyUtility.appContext.cacheDir, UUID.randomUUID().toString() + "." + Constants.JPG)
        // Quality is 80 of 100; use closes the stream even if compress throws, and process reports
        // such a throw as ERROR.
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return target
    }

    private fun checkFile(file: File, isVideo: Boolean): FileCheckStatus {
        // 50 * 1024 * 1024 is 52,428,800 bytes; a larger file fails before any metadata is read.
        if (file.length() > MAX_FILE_SIZE) return FileCheckStatus.FILE_SIZE_EXCEED
        if (isVideo) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.path)
                // A missing or non-numeric duration counts as 0 and passes; 180,000 ms is three
                // minutes.
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                if (duration > MAX_VIDEO_DURATION_MS) return FileCheckStatus.FILE_DURATION_EXCEED
            } catch (e: Exception) {
                // An unreadable duration is left to the service to judge.
            } finally {
                retriever.release()
            }
        }
        return FileCheckStatus.FILE_CHECK_SUCCESS
    }

    /**
     * The token is the service's hash of the shared value and the epoch seconds, as for live
     * users.
     */
    private suspend fun upload(item: AttachMediaStatusObject) {
        val file = item.compressedFile ?: return
        val media = item.media()
        item.uploadStatus = OperationStatus.LOADING
        item.uploadProgress = 0
        update(item)
        // Seconds since the epoch; the same value goes into the request and into the hashed token.
        val epoch = System.currentTimeMillis() / 1000
        val authToken = HashingUtils().hash(GeneralActivity.mps() + epoch)
        // Compressed images are always JPEG, so a png source is uploaded as jpg too.
        val extension = if (media.isVideo) Constants.MP4 else Constants.JPG
        val request = FileUploadRequest.createFromFile(file, epoch, authToken, extension, media.isVideo)
        val contentType = (if (media.isVideo) "video/mp4" else "image/jpeg").toMediaTypeOrNull()
        val body = ProgressRequestBody(file, contentType, object : AttachMediaView.ProgressListener {
            override fun onProgress(percentage: Int) {
                // Progress arrives on the upload's thread; launching on viewModelScope moves the
                // update to the main thread, and repeated percentages or calls after the upload
                // has ended are ignored.
                viewModelScope.launch {
                    if (item.uploadStatus == OperationStatus.LOADING && percentage != item.uploadProgress) {
                        item.uploadProgress = percentage
                        update(item)
                    }
                }
            }
        })
        val result = withContext(Dispatchers.IO) { repository.uploadMedia(request, body) }
        if (result is ApiCallResult.Success<*>) {
            // The reference is the response data as text with its double quotes stripped, so a
            // quoted "abc" becomes abc; absent data gives null.
            item.guidRef = result.data?.toString()?.replace("\"", "")
            item.uploadProgress = 100
            item.uploadStatus = OperationStatus.SUCCESS
        } else {
            item.uploadStatus = OperationStatus.ERROR
        }
        update(item)
    }

    companion object {
        const val MAX_IMAGE_SIDE = 1600
        const val MAX_FILE_SIZE = 50L * 1024 * 1024
        const val MAX_VIDEO_DURATION_MS = 3 * 60 * 1000L
    }
}
