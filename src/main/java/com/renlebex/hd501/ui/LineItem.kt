/*
 * Plain data holder whose name, cid, id and region drive LineAdapter; cid and region default to
 * -1.
 */
package com.renlebex.hd501.ui

class LineItem {

    var state : Int = 0
    var open : Int = 0
    lateinit var childs : ArrayList<LineItem>
    var id : Int = 0
    var name : String = ""
    var enable : Int = 0
    var enable_desc : String = ""
    var cname : String = ""
    var cid : Int = -1
    var region : Int = -1
}
