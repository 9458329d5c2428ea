/*
 * Gives fragments a scope that is opened in onCreate and closed in onDestroy only when the
 * fragment is really going away. The scope data is saved in the instance state, so a recreated
 * fragment reopens its scope with the same data. A fresh fragment gets its data from getScopeData,
 * which is a random UUID unless a subclass overrides it.
 */
package com.renvevex.lime.hlsdk.message

import android.os.Bundle

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import java.io.Serializable
import java.util.UUID

open class BaseScopeFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    private var instanceStateSaved: Boolean = false

    override fun onResume() {
        super.onResume()
        instanceStateSaved = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        instanceStateSaved = true
        outState.putSerializable(SCOPE_DATA, getScopeData())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // openScope runs before super.onCreate, so the scope is already open while the base
        // Fragment restores its state and child fragments.
        val savedSessionData = getSavedSessionData(savedInstanceState)
        openScope(savedSessionData)
        super.onCreate(savedInstanceState)
    }

    private fun getSavedSessionData(savedInstanceState: Bundle?): Serializable {
        savedInstanceState?.getSerializable(SCOPE_DATA)?.let { return it }
        return getScopeData()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (needCloseScope()) closeScope()
    }

    protected open fun getScopeData(): Serializable = UUID.randomUUID()

    protected open fun openScope(scopeData: Serializable) {
    }

    protected open fun closeScope() {
    }

    private fun needCloseScope(): Boolean {
        val changingConfiguration = activity?.isChangingConfigurations ?: false
        return when {
            changingConfiguration -> false
            activity?.isFinishing ?: false -> true
            else -> isRealRemoving()
        }
    }

    /**
     * A fragment removed after its state was saved does not count as really removed, because it
     * may later be restored; onResume clears the flag again.
     */
    private fun isRealRemoving(): Boolean = isRemoving && !instanceStateSaved

    companion object {
        const val SCOPE_DATA = "scope_data"
    }
}
