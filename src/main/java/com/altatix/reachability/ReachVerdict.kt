package com.altatix.reachability

import com.altatix.codeindexer.model.SymbolRow

/** A symbol paired with its reachability verdict. */
data class ReachVerdict(
    val symbol: SymbolRow,
    val reach: Reach,
    val reason: String,
    val via: List<String> = emptyList(),
    val named: NamePlace? = null,
    val entry: EntryKind? = null,
)
