/*
 * A progress callback that ignores the Int it receives and returns immediately.
 */
package com.renlebex.hd501.ui

internal object ImgDownTaskProgressAction: (Int) -> Unit {
    override fun invoke(progress: Int) {
        return
    }
}
