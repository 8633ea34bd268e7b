package app.health

import android.os.IBinder

/** The remote callback that is told whether this app is in the foreground. */
class ForegroundCallback(val remote: IBinder)
