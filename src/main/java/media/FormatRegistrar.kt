/*
 * Registers every mime with the same profiles object; a mime already present has its profiles
 * replaced.
 */
package media

/** Registers mimes in the map of one container group. */
class FormatRegistrar(val group: Int, private val map: MutableMap<String, Any>) {
    /** Puts each mime into the group's map with the audio profiles that go with it. */
    fun register(mimes: List<String>, profiles: Any) {
        for (mime in mimes) map[mime] = profiles
    }
}
