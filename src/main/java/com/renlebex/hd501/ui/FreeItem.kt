/*
 * Mutable record for one list entry. FreeAdapter reads only name, mid_desc and sale_price, and the
 * other fields keep their defaults unless set.
 */
package com.renlebex.hd501.ui

class FreeItem {
    var typeindex = 0
    var name: String = ""
    var apiurl: String = ""
    var id: Int = 0
    var sale_price: Int = 0
    var old_price: Int = 0
    var isprom: Int = 0
    var insale: Int = 0
    var insale_left: Int = 0
    var sale_time: Int = 6000 * 60
    var insale_desc: String = "限时促销 02小时35分45秒 40毫秒"
    var mid_desc: String = ""
    var right_desc: String = ""
    var enable: Int = 0
    var enable_desc: String = ""
    var level: Int = 0
}
