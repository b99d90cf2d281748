/*
 * Mutable holder for one plan's fields with defaults; VipAdapter reads days, name, sale_price,
 * old_price and mid_desc from it to build a row.
 */
package com.renlebex.hd501.ui

public class VipItem {
    public var days:Int = 0
    public var typeindex:Int = 0
    public var name:String = ""
    public var sale_price:Int = 0
    public var old_price:Int = 0
    public var apiurl:String = ""
    public var level:Int = 0
    public var enable:Int = 0
    public var id:Int = 0
    public var isprom:Int = 0
    public var sale_time:Int = 360000
    public var insale:Int = 0
    public var insale_desc:String = "限时促销 02小时35分45秒 40毫秒"
    public var insale_left:Int = 0
    public var mid_desc:String =""
    public var right_desc:String =""
    public var enable_desc:String = ""
}
