/*
 * Downloads the text at urlVal on a background thread, then passes it to
 * ImportConfigCustomUrlUiAction, which runs on the UI thread.
 */
package com.renlebex.hd501.ui

import java.net.URL

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

// 导入自定义订阅地址
internal class ImportConfigCustomUrlAsyncAction(val activity: MainActivity, private val urlVal: String)
    : (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
        // This read blocks, and a malformed URL or a network failure throws here.
        val configText = URL(urlVal)
            .readBytes()
            .toString(charset("UTF-8"))

        ctx.uiThread(ImportConfigCustomUrlUiAction(this, configText))
    }
}
