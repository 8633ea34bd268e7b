/*
 * Checks how OutOfSpaceException builds its message: the flat-array text alone, that text with ":
 * " and a detail, or one or two file paths joined by " -> " before ": " and the reason.
 */
package app.io

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class OutOfSpaceExceptionTest {
    private val flat = "CodedOutputStream was writing to a flat byte array and ran out of space."

    @Test
    fun messagesNameTheArrayOrTheFiles() {
        val cause = IndexOutOfBoundsException()
        val plain = OutOfSpaceException(cause)
        assertEquals(flat, plain.message)
        assertSame(cause, plain.cause)
        assertEquals("$flat: at 12", OutOfSpaceException("at 12", cause, 1).message)
        assertEquals("a: full", OutOfSpaceException(File("a"), null, "full").message)
        assertEquals("a -> b: full", OutOfSpaceException(File("a"), File("b"), "full").message)
    }
}
