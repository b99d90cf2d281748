/*
 * A cancel callback that does nothing, so choosing it only dismisses the prompt.
 */
package com.renlebex.hd501.ui

internal object InitAppCancelAction: () -> Unit {
    override fun invoke() {
        return
    }
}
