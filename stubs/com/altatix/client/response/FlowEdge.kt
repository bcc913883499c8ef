// Stand-in for the maker's client response type, which can't be had: one edge of the call graph.
package com.altatix.client.response

data class FlowEdge(val type: String, val from: String, val to: String)
