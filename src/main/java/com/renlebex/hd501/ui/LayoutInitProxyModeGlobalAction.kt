/*
 * Sets the proxyMode label to the global-mode text and stores "0" under pref_routing_mode in the
 * default preferences.
 */
package com.renlebex.hd501.ui

import com.renlebex.hd501.util.AngConfigManager

internal class LayoutInitProxyModeGlobalAction(private val outer: LayoutInitProxyModeClickListener): () -> Unit {
    override fun invoke() {
        outer.activity.proxyMode.text = "全局加速"

        AngConfigManager.app.defaultDPreference.setPrefString("pref_routing_mode", "0")
    }
}
