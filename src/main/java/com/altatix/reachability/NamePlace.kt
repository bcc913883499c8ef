/*
 * An immutable location made of a path string and an integer line.
 */
package com.altatix.reachability

data class NamePlace(val path: String, val line: Int)
