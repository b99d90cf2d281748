/*
 * Sets the proxyMode label to the smart-mode text and stores "3" under pref_routing_mode.
 */
package com.renlebex.hd501.ui

import com.renlebex.hd501.util.AngConfigManager

internal class LayoutInitProxyModeSmartAction(private val outer: LayoutInitProxyModeClickListener): () -> Unit {
    override fun invoke() {
        outer.activity.proxyMode.text = "智能加速"

        AngConfigManager.app.defaultDPreference.setPrefString("pref_routing_mode", "3")
    }
}
