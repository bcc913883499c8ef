/*
 * Three reachability outcomes, each with a string id; NOT_REACHED's id is the hyphenated
 * "not-reached".
 */
package com.altatix.reachability

enum class Reach(val id: String) {
    REACHED("reached"),
    MAYBE("maybe"),
    NOT_REACHED("not-reached"),
}
