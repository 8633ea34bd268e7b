// Stand-in for the Flutter engine's MethodChannel: the engine is the host and hands the Result in.
package io.flutter.plugin.common

class MethodChannel {
    /**
     * Flutter's Result also declares success and error; this one declares only notImplemented.
     */
    interface Result {
        fun notImplemented()
    }
}
