/*
 * Removes every question mark from a string and leaves other characters unchanged.
 */
package com.Torletor.radioenjoy80.library.extensions

fun String.clean(): String {
    return this.replace("?", "")
}
