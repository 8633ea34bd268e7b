// Stand-in for the shared_preferences Flutter plugin's message API (the Flutter engine is its
// host): Companion.k() gives the API's one message codec.
package io.flutter.plugins.sharedpreferences

interface SharedPreferencesAsyncApi {
    object Codec

    companion object {
        fun k() = Codec
    }
}
