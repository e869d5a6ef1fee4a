package com.example.tanhuos.api

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Runs its executor at once; the executor answers through resolve or reject. Callbacks get the
 * answer also when added after it came, and are dropped once the lifecycle owner is destroyed.
 */
open class Promise<T, E>(executor: ((T) -> Unit, (E) -> Unit) -> Unit) {
    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((E) -> Unit)? = null
    private var owner: LifecycleOwner? = null
    private var done = false
    private var value: T? = null
    private var failure: E? = null
    private var failed = false
    private var destroyed = false

    init {
        executor({ resolve(it) }, { reject(it) })
    }

    fun success(callback: (T) -> Unit): Promise<T, E> {
        onSuccess = callback
        deliver()
        return this
    }

    fun error(callback: (E) -> Unit): Promise<T, E> {
        onError = callback
        deliver()
        return this
    }

    fun setLifecycle(owner: LifecycleOwner): Promise<T, E> {
        this.owner = owner
        // A fragment gets a fresh lifecycle once destroyed, so its end is caught as it happens.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) destroyed = true })
        return this
    }

    internal fun resolve(result: T) {
        value = result
        done = true
        deliver()
    }

    internal fun reject(error: E) {
        failure = error
        failed = true
        done = true
        deliver()
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver() {
        if (!done || destroyed || owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) return
        if (failed) {
            onError?.let { onError = null; it(failure as E) }
        } else {
            onSuccess?.let { onSuccess = null; it(value as T) }
        }
    }
}
