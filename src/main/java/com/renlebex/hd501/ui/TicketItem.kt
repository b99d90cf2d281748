/*
 * Mutable holder for one ticket's text fields, each starting as empty.
 */
package com.renlebex.hd501.ui

class TicketItem {
    var id: String = ""
    var ordno:String=""
    var time: String = ""
    var status: String = ""
    var statustxt:String=""
    var rela_money: String = ""
    var despt: String = ""
}
