// Stand-in for the share_plus Flutter plugin's Share (the Flutter engine is its host): b() gives
// the plugin's shared instance.
package dev.fluttercommunity.plus.share

class Share {
    companion object {
        private val shared by lazy { Share() }

        @JvmStatic
        fun b() = shared
    }
}
