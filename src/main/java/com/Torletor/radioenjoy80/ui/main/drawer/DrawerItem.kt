/*
 * Holds one drawer row: its label and the drawable resource its icon loads.
 */
package com.Torletor.radioenjoy80.ui.main.drawer

internal class DrawerItem(val text:String, val drawable:Int)
