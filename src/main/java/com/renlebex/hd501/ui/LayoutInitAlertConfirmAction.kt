/*
 * The confirm button for LayoutInitClickListener's alert, which calls toggle on the listener's
 * MainActivity.
 */
package com.renlebex.hd501.ui

internal class LayoutInitAlertConfirmAction(private val outer: LayoutInitClickListener): () -> Unit {
    override fun invoke() {
        outer.activity.toggle()
    }
}
