package com.renlebex.hd501.dto

import java.util.UUID

/**
 * The imported servers and the guid of the selected one.
 */
data class AngConfig(
    var selected: String = "",
    val vmess: ArrayList<VmessBean> = ArrayList()
) {
    companion object {
        const val TYPE_VMESS = 1
        const val TYPE_CUSTOM = 2
    }

    /**
     * One server: what a vmess:// link carries, or a custom config (configType TYPE_CUSTOM, its
     * JSON in custom). subid is the line whose subscription brought it; testResult is the
     * latency text and is not saved.
     */
    data class VmessBean(
        var guid: String = UUID.randomUUID().toString(),
        var configType: Int = TYPE_VMESS,
        var remarks: String = "",
        var address: String = "",
        var port: Int = 0,
        var id: String = "",
        var alterId: Int = 0,
        var network: String = "tcp",
        var headerType: String = "none",
        var requestHost: String = "",
        var path: String = "",
        var streamSecurity: String = "",
        var subid: String = "",
        var custom: String = "",
        var testResult: String = ""
    )
}
