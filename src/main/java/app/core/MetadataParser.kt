/*
 * Finds the emoji data in an OpenType font. It walks the table directory to the meta table, then
 * walks that table's data maps to the Emji entry, and returns a read-only view of just that
 * entry's bytes. Reads use absolute offsets on a big-endian duplicate, so the caller's position,
 * limit and byte order stay untouched. A font without either tag fails with IOException.
 */
package app.core

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the emoji metadata that a font carries: the "Emji" data of its OpenType "meta" table. */
object MetadataParser {
    /**
     * Packs the characters into one int, first character in the highest byte, so a tag can be
     * compared with a single getInt.
     */
    private fun tag(name: String) = name.fold(0) { tag, c -> (tag shl 8) or c.code }

    fun parse(buffer: ByteBuffer): ByteBuffer {
        val font = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        // The table count is an unsigned 16-bit field at offset 4; the mask keeps counts above
        // 32767 positive.
        val tableCount = font.getShort(4).toInt() and 0xFFFF
        // Table records of 16 bytes follow the 12-byte offset table: tag, checksum, offset, length.
        for (table in 0 until tableCount) {
            val record = 12 + 16 * table
            if (font.getInt(record) != tag("meta")) continue
            val meta = font.getInt(record + 8)
            // Data maps of 12 bytes follow the 16-byte meta header: tag, offset (from the table), length.
            for (map in 0 until font.getInt(meta + 12)) {
                val entry = meta + 16 + 12 * map
                if (font.getInt(entry) != tag("Emji")) continue
                val start = meta + font.getInt(entry + 4)
                // The limit is set before the position so the position stays within bounds; slice
                // then starts at the entry and spans exactly its length.
                font.limit(start + font.getInt(entry + 8)).position(start)
                return font.slice().asReadOnlyBuffer()
            }
        }
        throw IOException("Cannot read metadata.")
    }
}
