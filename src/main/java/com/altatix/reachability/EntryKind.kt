/*
 * Five entry kinds, each paired with a lowercase string id.
 */
package com.altatix.reachability

enum class EntryKind(val id: String) {
    MAIN("main"),
    TEST("test"),
    ROUTE("route"),
    FRAMEWORK("framework"),
    LIBRARY("library"),
}
