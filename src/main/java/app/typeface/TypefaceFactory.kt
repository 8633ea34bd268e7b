package app.typeface

import android.content.Context
import android.graphics.Typeface
import android.provider.FontsContract

/** Builds typefaces from fetched fonts. */
class TypefaceFactory {
    /** The typeface of the first font fetched without error, in [style]; null when none can be read. */
    fun create(context: Context, fonts: Array<FontsContract.FontInfo>, style: Int): Typeface? {
        val font = fonts.firstOrNull { it.resultCode == 0 } ?: return null
        val typeface = context.contentResolver.openFileDescriptor(font.uri, "r")?.use { descriptor ->
            Typeface.Builder(descriptor.fileDescriptor).build()
        } ?: return null
        return Typeface.create(typeface, style)
    }

    companion object {
        val instance = TypefaceFactory()
    }
}
