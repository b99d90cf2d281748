/*
 * A click handler that shows a mode-switch alert, whose two buttons run the smart and global
 * actions to set the label and routing preference.
 */
package com.renlebex.hd501.ui

import android.view.View

internal class LayoutInitProxyModeClickListener(val activity: MainActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        val alert_text = "使用智能加速模式时，对大陆常用的APP和网站不进行加速，如需对所有的流量进行加速，请使用全局加速"

        CommUrlApi.build_alert2(activity, "模式切换", alert_text, "智能加速", "全局加速",
            LayoutInitProxyModeSmartAction(this), LayoutInitProxyModeGlobalAction(this))
    }
}
