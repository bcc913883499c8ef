// Stand-in for the maker's code-indexer model, which can't be had: the tests of one file.
package com.altatix.codeindexer.model

data class TestList(val tests: List<TestCase>)

/** A test function: its name, its own line and the line it ends on. */
data class TestCase(val name: String, val first: Int, val last: Int)
