/*
 * Streams a file as an HTTP request body and reports upload progress to a listener as a
 * percentage. OkHttp calls writeTo, which copies the file in reads of up to 2048 bytes. cancel
 * sets a flag that stops the copy after the next read.
 */
package com.lanlelor.android.service.retrofit.request

import com.lanlelor.android.widgets.AttachMediaView
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType?,
    private val progressListener: AttachMediaView.ProgressListener
) : RequestBody() {
    private var cancelled = false
    fun cancel() {
        cancelled = true
    }

    override fun contentLength(): Long {
        return file.length()
    }

    override fun contentType(): MediaType? {
        return contentType
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val buffer = Buffer()
        val contentLength = contentLength()
        val source = file.source()
        var uploaded: Long = 0
        try {
            var read: Long
            while (source.read(buffer, 2048L).also { read = it } != -1L) {
                // The flag is checked after each read, so a cancel takes effect within one chunk,
                // and the chunk just read is not written.
                if (cancelled) return
                sink.write(buffer, read)
                uploaded += read
                // The percentage is computed in Long before the cast. For a 10000-byte file, after
                // 2048 bytes it reports 100*2048/10000 = 20. An empty file reads -1 at once, so
                // this line never runs.
                progressListener.onProgress((100 * uploaded / contentLength).toInt())
            }
        } finally {
            // The file source is closed on every exit, including cancel and I/O errors.
            source.close()
        }
    }
}
