/*
 * Holder for three text fields, each starting empty.
 */
package com.renlebex.hd501.ui

class Line {
    var name = ""
    var desc = ""
    var action = ""
}
