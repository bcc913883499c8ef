/*
 * An immutable value that ties an entry id and its EntryKind to a why text.
 */
package com.altatix.reachability

data class EntryPoint(val id: String, val kind: EntryKind, val why: String)
