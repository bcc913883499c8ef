// Stand-in for the maker's code-indexer model, which can't be had: one annotation use and its line.
package com.altatix.codeindexer.model

data class TypeRefRow(val path: String, val line: Int, val name: String)
