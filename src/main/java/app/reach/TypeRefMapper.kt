/*
 * Assigns each type reference row to a symbol of a SymbolIndex and collects the referenced names
 * under that symbol's index. namesBySymbol sorts references by path and line and hands them one by
 * one to findSymbolIndex. The two share a map holding the last line each non-callable symbol took,
 * so runs of adjacent reference lines chain onto that symbol.
 */
package app.reach

import com.altatix.codeindexer.model.TypeRefRow

object TypeRefMapper {
    fun namesBySymbol(
        index: SymbolIndex,
        refs: List<TypeRefRow>,
    ): Map<Int, List<String>> {
        val result = HashMap<Int, MutableList<String>>()
        val seenDecoratorLine = HashMap<Int, Int>()
        for (row in refs.sortedWith(compareBy({ it.path }, { it.line }))) {
            val symbol = findSymbolIndex(index, row.path, row.line, seenDecoratorLine)
            // A name such as a.b.Foo is stored as Foo; repeated names stay as duplicates.
            if (symbol >= 0) result.getOrPut(symbol) { ArrayList() }.add(row.name.substringAfterLast('.'))
        }
        return result
    }

    private fun findSymbolIndex(
        index: SymbolIndex,
        path: String,
        line: Int,
        seenDecoratorLine: MutableMap<Int, Int>,
    ): Int {
        // A non-callable symbol keeps taking references on lines that directly follow one it already took.
        val enclosing = index.enclosingIndex(path, line)
        if (enclosing >= 0) {
            val row = index.rows[enclosing]
            if (row.startLine == line) {
                if (!row.callable) seenDecoratorLine[enclosing] = line
                return enclosing
            }
            // A callable symbol takes every reference inside its span, not only those on its first
            // line.
            if (row.callable) return enclosing
            val previousLine = seenDecoratorLine[enclosing]
            if (previousLine != null && line <= previousLine + 1) {
                seenDecoratorLine[enclosing] = line
                return enclosing
            }
        }
        for (i in index.indexesForPath(path)) {
            if (index.rows[i].startLine <= line || index.rows[i].startLine > line + 6) continue
            if (index.parentIndexes[i] == enclosing) return i
        }
        return -1
    }

}
