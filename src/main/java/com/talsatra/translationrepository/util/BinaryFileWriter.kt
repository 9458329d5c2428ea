/*
 * Copies an input stream into the wrapped output stream in 1024-byte chunks and counts the bytes
 * copied.
 */
package com.talsatra.translationrepository.util

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val CHUNK_SIZE = 1024

internal class BinaryFileWriter(private val outputStream: OutputStream) : AutoCloseable {

    @Throws(IOException::class)
    fun write(inputStream: InputStream): Long {
        var downloaded = 0L
        // The input stream is closed once the copy ends. The output stream stays open until
        // close().
        inputStream.buffered().use { inputStream ->
            val chunk = ByteArray(CHUNK_SIZE)
            while (true) {
                // A read can return fewer bytes than the chunk holds, so only read bytes are
                // written and counted. For example, 2500 bytes arrive as 1024 + 1024 + 452.
                val read = inputStream.read(chunk)
                if (read == -1) {
                    break
                }
                downloaded += read
                outputStream.write(chunk, 0, read)
            }
        }
        return downloaded
    }

    @Throws(IOException::class)
    override fun close() {
        outputStream.close()
    }
}
