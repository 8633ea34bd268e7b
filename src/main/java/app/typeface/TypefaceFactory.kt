/*
 * Builds a typeface from the first font whose result code is OK. The font is opened through the
 * content resolver and the style is applied with Typeface.create.
 */
package app.typeface

import android.content.Context
import android.graphics.Typeface
import android.provider.FontsContract
import java.io.IOException

/** Builds typefaces from fetched fonts. */
class TypefaceFactory {
    /** The typeface of the first font fetched without error, in [style]; null when none can be read. */
    fun create(context: Context, fonts: Array<FontsContract.FontInfo>, style: Int): Typeface? {
        // Fonts after the first OK one are never tried, even if that one fails to open.
        val font = fonts.firstOrNull { it.resultCode == FontsContract.Columns.RESULT_CODE_OK } ?: return null
        val typeface = try {
            // use closes the descriptor after the builder has read it; a null descriptor or an
            // IOException gives null.
            context.contentResolver.openFileDescriptor(font.uri, "r")?.use { descriptor ->
                Typeface.Builder(descriptor.fileDescriptor).build()
            }
        } catch (e: IOException) {
            null
        }
        // Typeface.create gives the same family in the requested style, such as Typeface.BOLD.
        return typeface?.let { Typeface.create(it, style) }
    }

    companion object {
        val instance = TypefaceFactory()
    }
}
