/*
 * Runs on the UI thread and refreshes adapter row k after the background ping has stored its
 * result.
 */
package com.renlebex.hd501.ui

internal class OnOptionsItemSelectedUiAction(private val outer: OnOptionsItemSelectedAsyncAction)
    : (MainActivity) -> Unit {

    override fun invoke(it: MainActivity) {
        outer.activity.adapter.updateSelectedItem(outer.k)
    }
}
