package app.channels

import java.util.concurrent.LinkedBlockingQueue

/** Carries events from the code that offers them to the code that polls them, in order. */
class EventChannel : LinkedBlockingQueue<Any?>()
