/*
 * Maps the file behind a content URI into read-only memory, using a file descriptor from the
 * content resolver.
 */
package app.files

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object FileMapper {
    /** Maps the file at [uri] into memory read-only; null when it can't be opened. */
    fun map(context: Context, uri: Uri): MappedByteBuffer? = try {
        // The mapping stays valid after the channel and descriptor close. A null descriptor yields
        // null, and so does FileNotFoundException, being an IOException.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
                channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
            }
        }
    } catch (e: IOException) {
        null
    }
}
