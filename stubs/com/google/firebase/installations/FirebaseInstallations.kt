// Stand-in for Firebase Installations, a Google service not rebuilt here: d(instance) does the
// instance's pending work.
package com.google.firebase.installations

class FirebaseInstallations(private val pendingWork: Runnable) {
    companion object {
        @JvmStatic
        fun d(instance: FirebaseInstallations) = instance.pendingWork.run()
    }
}
