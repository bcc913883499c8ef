/*
 * An internal value holding a test name plus two integers, line and last.
 */
package com.altatix.reachability.entry

internal data class TestAt(val name: String, val line: Int, val last: Int)
