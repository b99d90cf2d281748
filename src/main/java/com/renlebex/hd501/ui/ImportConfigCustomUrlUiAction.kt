/*
 * Runs on the UI thread and hands the downloaded text unchanged to importCustomizeConfig on the
 * outer action's activity.
 */
package com.renlebex.hd501.ui

internal class ImportConfigCustomUrlUiAction(private val outer: ImportConfigCustomUrlAsyncAction, private val configText: String)
    : (MainActivity) -> Unit {

    override fun invoke(it: MainActivity) {
        outer.activity.importCustomizeConfig(configText)
    }
}
