/*
 * Resolves a symbol reference to an index id. It tries the path:line form first and name matching
 * otherwise, and among names the first row in index order wins.
 */
package app.reach

import com.altatix.codeindexer.model.SymbolRow

/** Finds the symbol a model means by `path/File.kt:42`, `Owner.name` or a plain name. */
object SymbolFinder {
    private val PATH_LINE = Regex("""(.+):(\d+)""")

    /** The symbol id, looking only at code rows when [codeOnly] is set; null when nothing matches. */
    fun find(session: CodeSession, query: String, codeOnly: Boolean): String? {
        val q = query.trim()
        val rows = session.index().symbols().filter { !codeOnly || SymbolIndex.isSourceRow(it) }
        val at = PATH_LINE.matchEntire(q)
        val found: SymbolRow? = if (at != null) {
            // The innermost declaration whose lines hold the line.
            val path = at.groupValues[1].removePrefix("./")
            val line = at.groupValues[2].toInt()
            rows.filter { it.path == path && line in it.startLine..it.endLine }
                .minWithOrNull(compareBy({ it.endLine - it.startLine }, { -it.startLine }))
        } else {
            // Tries the exact qualified name, then a qualified name ending in a dot plus the query
            // (so "used" finds "Holder.used"), then the bare name.
            rows.firstOrNull { it.qualified == q } ?: rows.firstOrNull { it.qualified.endsWith(".$q") }
                ?: rows.firstOrNull { it.name == q }
        }
        return found?.id
    }
}
