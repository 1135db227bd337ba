/*
 * Gives CameraX a lifecycle that no activity drives: from STARTED upward the bound camera may run,
 * and below STARTED CameraX stops it.
 */
package com.ixrerex.camerax

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The lifecycle that CameraX binds the plug-in's use cases to. The plug-in moves it itself with
 * setState, on the main thread.
 */
class CameraLifecycleOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    fun setState(state: Lifecycle.State) {
        registry.currentState = state
    }
}
