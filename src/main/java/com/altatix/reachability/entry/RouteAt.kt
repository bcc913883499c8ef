/*
 * An internal value holding a route's path, line and label, compared by all three fields.
 */
package com.altatix.reachability.entry

internal data class RouteAt(val path: String, val line: Int, val label: String)
