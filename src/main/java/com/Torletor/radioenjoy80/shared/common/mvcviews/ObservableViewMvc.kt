/*
 * View contract that adds listener registration, which BaseViewMvc fulfils through BaseObservable.
 */
package com.Torletor.radioenjoy80.shared.common.mvcviews

interface ObservableViewMvc<ListenerType> : ViewMvc {

    fun registerListener(listener: ListenerType)
    fun unregisterListener(listener: ListenerType)
}
