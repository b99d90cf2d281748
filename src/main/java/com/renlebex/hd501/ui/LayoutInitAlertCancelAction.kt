/*
 * The cancel button for LayoutInitClickListener's alert, whose invoke returns with no effect.
 */
package com.renlebex.hd501.ui

internal object LayoutInitAlertCancelAction: () -> Unit {
    override fun invoke() {
        return
    }
}
