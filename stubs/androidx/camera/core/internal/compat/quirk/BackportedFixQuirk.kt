// Stand-in for CameraX's BackportedFixQuirk (not served by Maven Central): a is its shared instance.
package androidx.camera.core.internal.compat.quirk

class BackportedFixQuirk {
    companion object {
        @JvmField
        val a = BackportedFixQuirk()
    }
}
