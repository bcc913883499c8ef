/*
 * Indexes code-symbol rows so that lookups by id, by path and by line are cheap, and records which
 * row nests inside which in the same file. Rows in markup and data languages are dropped first,
 * and every index the class hands out refers to that filtered rows list. Per path, row indexes are
 * kept in an order that puts outer spans before inner ones. Both enclosingIndex and
 * buildChildIndexes rely on that order to find the innermost enclosing row.
 */
package app.reach

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.sourceparser.Language

class SymbolIndex(source: List<SymbolRow>) {
    val rows: List<SymbolRow> = source.filter(::isSourceRow)
    /**
     * Filled in by buildChildIndexes while childIndexes initializes; -1 marks a row with no
     * enclosing row in its file.
     */
    val parentIndexes: IntArray = IntArray(rows.size) { -1 }
    /**
     * If two rows share an id, the index of the later row wins.
     */
    private val indexById: Map<String, Int> = rows.withIndex().associate { (index, row) -> row.id to index }
    /**
     * Order within a path is earlier start, then longer span, then non-callable before callable,
     * then shorter owner, then id, so a class spanning 1-20 precedes a method spanning 1-20.
     */
    private val indexesByPath: Map<String, IntArray> =
        rows
            .withIndex()
            .groupByTo(HashMap(), { it.value.path }, { it.index })
            .mapValues { (_, indexes) ->
                indexes
                    .sortedWith(
                        compareBy<Int> { rows[it].startLine }
                            .thenByDescending { rows[it].endLine }
                            .thenBy { rows[it].callable }
                            .thenBy { rows[it].owner.length }
                            .thenBy { rows[it].id },
                    ).toIntArray()
            }
    /**
     * Must stay declared after parentIndexes and indexesByPath, because Kotlin runs property
     * initializers in order and buildChildIndexes reads and writes both.
     */
    val childIndexes: List<IntArray> = buildChildIndexes()

    val rowCount: Int get() = rows.size
    val paths: Set<String> get() = indexesByPath.keys

    fun indexOfId(id: String): Int? = indexById[id]

    fun indexesForPath(path: String): IntArray = indexesByPath[path] ?: IntArray(0)

    fun enclosingIndex(
        path: String,
        line: Int,
        callableOnly: Boolean = false,
    ): Int {
        val indexes = indexesByPath[path] ?: return -1
        var found = -1
        for (index in indexes) {
            val row = rows[index]
            if (row.startLine > line) break
            if (line <= row.endLine && (!callableOnly || row.callable)) found = index
        }
        return found
    }

    private fun buildChildIndexes(): List<IntArray> {
        val children = MutableList(rows.size) { ArrayList<Int>() }
        for (indexes in indexesByPath.values) {
            val stack = ArrayList<Int>()
            for (index in indexes) {
                val row = rows[index]
                // Drops rows that ended before this one starts, so an earlier sibling never
                // becomes a parent.
                while (stack.isNotEmpty() && rows[stack.last()].endLine < row.startLine) stack.removeAt(stack.lastIndex)
                // What stays on the stack after these pops encloses the current row.
                while (stack.isNotEmpty() && rows[stack.last()].endLine < row.endLine) stack.removeAt(stack.lastIndex)
                // A row with the same span as the stack top is popped by neither loop and becomes
                // its child, so of two identical spans the later-sorted one nests under the
                // earlier.
                if (stack.isNotEmpty()) {
                    parentIndexes[index] = stack.last()
                    children[stack.last()].add(index)
                }
                stack.add(index)
            }
        }
        return children.map { it.toIntArray() }
    }

    companion object {
        private val markupLanguages =
            setOf(
                "html",
                "css",
                "scss",
                "less",
                "markdown",
                "json",
                "jsonc",
                "yaml",
                "toml",
                "xml",
                "sql",
                "graphql",
                "proto",
            )

        fun isSourceRow(row: SymbolRow): Boolean {
            if (row.language in markupLanguages) return false
            // A language name that Language.fromName does not recognize keeps the row as source.
            val language = Language.fromName(row.language) ?: return true
            return language.code
        }
    }
}
