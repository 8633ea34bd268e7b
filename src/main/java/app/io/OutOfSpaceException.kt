/*
 * IOException for running out of room in a flat byte array, wrapping the index error, or for a
 * file operation, with a message built from the files and the cause.
 */
package app.io

import java.io.File
import java.io.IOException

class OutOfSpaceException : IOException {

    constructor(exception: IndexOutOfBoundsException) : super(
        "CodedOutputStream was writing to a flat byte array and ran out of space.",
        exception
    )

    // Every kind produces the same message.
    constructor(msg: String, exception: IndexOutOfBoundsException, kind: Int) : super(
        "CodedOutputStream was writing to a flat byte array and ran out of space.: $msg",
        exception
    )

    constructor(file: File, newFile: File?, cause: String) : super(
        buildOutOfSpaceMessage(
            file,
            newFile,
            cause
        )
    )
}

/**
 * Joins the file, an optional "-> newFile" part and the cause: ("a.tmp", "a.dat", "disk full")
 * gives "a.tmp -> a.dat: disk full".
 */
private fun buildOutOfSpaceMessage(file: File, newFile: File?, cause: String): String {
    val builder = StringBuilder(file.toString())
    if (newFile != null) builder.append(" -> $newFile")
    return builder.append(": $cause").toString()
}
