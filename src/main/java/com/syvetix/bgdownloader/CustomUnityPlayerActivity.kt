/*
 * Forwards this Unity activity's start, stop and destroy callbacks to LifecycleHelper, passing the
 * activity itself.
 */
package com.syvetix.bgdownloader

import com.unity3d.player.UnityPlayerActivity

open class CustomUnityPlayerActivity : UnityPlayerActivity() {
    override fun onStop() {
        super.onStop()
        LifecycleHelper.onStopEvent(this)
    }

    override fun onStart() {
        super.onStart()
        LifecycleHelper.onStartEvent(this)
    }
    override fun onDestroy() {
        // Runs before super.onDestroy, unlike the start and stop hooks, so the helper is notified
        // before base teardown.
        LifecycleHelper.onDestroyEvent(this)
        super.onDestroy()
    }

}
