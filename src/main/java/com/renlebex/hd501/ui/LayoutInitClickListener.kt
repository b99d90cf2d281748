/*
 * A click handler that opens LineActivity when isRunning is false; otherwise it shows an alert
 * saying the link must be disconnected first, and the alert's confirm button calls toggle.
 */
package com.renlebex.hd501.ui

import android.content.Intent
import android.view.View

internal class LayoutInitClickListener(val activity: MainActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.isRunning) {
            CommUrlApi.build_alert2(activity, "提示", "切换线路需要先断开链接", "取消", "立即断开",
                LayoutInitAlertCancelAction, LayoutInitAlertConfirmAction(this))
        } else {
            val intent = Intent(activity, LineActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
