package app.channel

import io.flutter.plugin.common.MethodChannel

/** A method call waiting for its answer, and where the answer goes. */
class PendingCall(var result: MethodChannel.Result?)
