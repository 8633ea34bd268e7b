// Stand-in for the connectivity_plus Flutter plugin's receiver (the Flutter engine is its host):
// a(receiver) does the receiver's pending work.
package dev.fluttercommunity.plus.connectivity

class ConnectivityBroadcastReceiver(private val pendingWork: Runnable) {
    companion object {
        @JvmStatic
        fun a(receiver: ConnectivityBroadcastReceiver) = receiver.pendingWork.run()
    }
}
