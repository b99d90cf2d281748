/*
 * Gives a view a rounded-rectangle outline whose corner radius scales with the screen width passed
 * in.
 */
package com.renlebex.hd501.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class NoticeOutlineProvider(private val screenWidth: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        if (outline == null) {
            return
        }

        if (view == null) {
            throw NullPointerException();
        }

        // The radius is 5% of screenWidth: 1080 gives 54-pixel corners.
        val dis = (screenWidth * 0.05);

        outline.setRoundRect(0, 0, view.width, view.height, dis.toFloat());
    }
}
