/*
 * Base for MVC view wrappers. It holds one optional root view that subclasses set, and derives the
 * context, child lookups and string resources from it. Listener handling comes from
 * BaseObservable.
 */
package com.Torletor.radioenjoy80.shared.common.mvcviews

import android.content.Context
import android.view.View
import com.Torletor.radioenjoy80.shared.base.BaseObservable

abstract class BaseViewMvc<ListenerType>: BaseObservable<ListenerType>(), ObservableViewMvc<ListenerType> {

    private var rootView: View? = null

    override fun getRootView(): View? {
        return rootView
    }

    /**
     * This is `open` so subclasses can hook root assignment.
     */
    protected open fun setRootView(rootView: View?) {
        this.rootView = rootView
    }

    protected fun getContext(): Context? = getRootView()?.context

    protected fun <T: View> findViewById(id: Int): T? {
        return getRootView()?.findViewById(id)
    }

    /**
     * Before a root is set, or with a null root, lookups return null and `getString` returns an
     * empty string instead of throwing.
     */
    protected fun getString(id: Int): String {
        return getContext()?.getString(id) ?: ""
    }

    protected fun getString(id: Int, vararg formatArgs: Any?): String {
        return getContext()?.getString(id, *formatArgs) ?: ""
    }

}
