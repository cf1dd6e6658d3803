/*
 * Holds a file together with the multipart part built from it, plus the epoch, auth token and
 * extension sent with an upload. createFromFile builds the part: it wraps the file as a request
 * body and names the form field by media kind.
 */
package com.lanlelor.android.service.retrofit.request

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

data class FileUploadRequest(
    val file: File,
    private val filePart: MultipartBody.Part,
    val epoch: Long,
    val authToken: String,
    val extension: String
) {

    companion object {
        fun createFromFile(
            file: File,
            epoch: Long,
            authToken: String,
            extension: String,
            isVideo: Boolean
        ): FileUploadRequest {
            // The extension is parsed as a media type. If it is not a valid type, such as
            // image/png, the body has no content type.
            val requestFile: RequestBody =
                file.asRequestBody(extension.toMediaTypeOrNull())
            // The field name is "video" when isVideo is true and "image" otherwise. The file's own
            // name becomes the part's filename.
            val part = MultipartBody.Part.createFormData(
                if (isVideo) {
                    "video"
                } else {
                    "image"
                }, file.name,
                requestFile
            )

            return FileUploadRequest(
                file = file,
                filePart = part,
                epoch = epoch,
                authToken = authToken,
                extension = extension
            )
        }
    }

}
