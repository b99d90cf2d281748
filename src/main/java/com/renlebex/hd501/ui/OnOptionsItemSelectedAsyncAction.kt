package com.renlebex.hd501.ui

import com.renlebex.hd501.util.AngConfigManager
import com.renlebex.hd501.util.Utils

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class OnOptionsItemSelectedAsyncAction(val activity: MainActivity, val k: Int)
    : (AnkoAsyncContext<MainActivity>) -> Unit {

    /**
     * A blocking TCP ping runs off the UI thread. k must be a valid index, or this throws.
     */
    override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
        AngConfigManager.configs.vmess[k].testResult =
            Utils.tcping(AngConfigManager.configs.vmess[k].address,
                AngConfigManager.configs.vmess[k].port)

        // The list row is refreshed on the UI thread after the result is stored.
        ctx.uiThread(OnOptionsItemSelectedUiAction(this))
    }
}
