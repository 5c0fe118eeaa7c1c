/*
 * Generic listener registry backed by a concurrent set, so subclasses can iterate the read-only
 * `listeners` view while other threads register or unregister without a
 * ConcurrentModificationException.
 */
package com.Torletor.radioenjoy80.shared.base

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

abstract class BaseObservable<LISTENER_CLASS> {

    private val mListeners = Collections.newSetFromMap(ConcurrentHashMap<LISTENER_CLASS, Boolean>(1))

    protected val listeners: Set<LISTENER_CLASS>
        get() = Collections.unmodifiableSet(mListeners)


    /**
     * Registering the same listener twice has no effect, and a null listener makes
     * ConcurrentHashMap throw.
     */
    fun registerListener(listener: LISTENER_CLASS) {
        mListeners.add(listener)
    }


    fun unregisterListener(listener: LISTENER_CLASS) {
        mListeners.remove(listener)
    }

}
