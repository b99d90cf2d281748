/*
 * Downloads a subscription body from urlVal on a background thread, then passes it to
 * ImportConfigViaSubUiAction on the UI thread.
 */
package com.renlebex.hd501.ui

import java.net.URL

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

// 通过订阅地址批量导入配置
internal class ImportConfigViaSubAsyncAction(val activity: MainActivity, private val urlVal: String, val id: String)
    : (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
        // This read blocks, and a bad URL or a network failure throws here.
        val configText = URL(urlVal)
            .readBytes()
            .toString(charset("UTF-8"))

        ctx.uiThread(ImportConfigViaSubUiAction(this, configText))
    }
}
