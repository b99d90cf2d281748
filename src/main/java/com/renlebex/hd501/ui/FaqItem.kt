/*
 * One list row: region 1 marks questions, state 1 open arrows.
 */
package com.renlebex.hd501.ui

class FaqItem {
    var region = 0
    var state = 0
    var q = ""
    var a = ""
}
