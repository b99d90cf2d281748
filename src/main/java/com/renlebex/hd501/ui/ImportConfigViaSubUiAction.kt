/*
 * Runs on the UI thread, decodes the fetched text with Utils.decode and batch-imports the result
 * under the outer action's id.
 */
package com.renlebex.hd501.ui

import com.renlebex.hd501.util.Utils

internal class ImportConfigViaSubUiAction(private val outer: ImportConfigViaSubAsyncAction, private val configText: String)
    : (MainActivity) -> Unit {

    override fun invoke(it: MainActivity) {
        outer.activity.importBatchConfig(Utils.decode(configText), outer.id)
    }
}
