/*
 * Streams a file to a Ktor response channel in chunks of up to 32768 bytes. If a cipher is given,
 * each chunk is passed through it in place, and whatever the cipher still holds is written at the
 * end. Every byte sent is added to the shared size counter. With a tracker, the file's open count
 * is raised before streaming, each read is reported, and the file is released in a finally block.
 * The input stream is not closed here.
 */
package app.norreto.signaling

import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import app.recording.FileUsageTracker
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

internal class CipherFileCopier(
    private val listener: FileUsageTracker?,
    private val file: File,
    private val input: FileInputStream,
    private val cipher: Cipher?,
    private val size: Ref.LongRef,
) : OutgoingContent.WriteChannelContent() {
    override suspend fun writeTo(channel: ByteWriteChannel) {
        // Extra room beyond the read size for in-place cipher output
        val bytes = ByteBuffer.allocate(32768 + 32).array()

        if (listener != null) {
            listener.lastActiveTime = System.currentTimeMillis()
            val path = file.absolutePath
            synchronized(listener) {
                // Only an existing entry is incremented, so a path with no entry in openCounts
                // stays absent.
                val count = listener.openCounts[path]
                if (count != null) {
                    listener.openCounts[path] = count + 1
                }
            }
        }

        try {
            while (true) {
                val n = input.read(bytes, 0, 32768)
                if (n <= 0) {
                    break
                }

                // Block buffering can make the cipher emit fewer or more bytes than n, and the 32
                // spare bytes hold any overflow. Without a cipher, all n bytes pass through as
                // read.
                val bytesWritten = cipher?.update(bytes, 0, n, bytes) ?: n
                size.element += bytesWritten.toLong()
                channel.writeFully(bytes, 0, bytesWritten)

                // The tracker gets the count of file bytes read, not the count of bytes written.
                listener?.recordRead(file, n)

                channel.flush()
            }
            if (cipher != null) {
                // doFinal emits the output the cipher held back after the last update, so it must
                // run once the loop has ended.
                val finalBlock = cipher.doFinal()
                size.element += finalBlock.size.toLong()
                channel.writeFully(finalBlock, 0, finalBlock.size)
                channel.flush()
            }
        } finally {
            // Released also when the client goes away or a read or write throws.
            listener?.release(file)
        }
    }
}
