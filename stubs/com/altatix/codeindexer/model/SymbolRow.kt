// Stand-in for the maker's code-indexer model, which can't be had: one declaration the index found.
package com.altatix.codeindexer.model

data class SymbolRow(
    val id: String,
    val name: String,
    val qualified: String,
    val kind: String,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val callable: Boolean,
    val owner: String,
)
