package app.reach

import com.altatix.codeindexer.model.SymbolRow

/**
 * Go: a package's `init` runs when the package loads, and a method may satisfy an interface
 * without naming it.
 */
class GoRole : RoleDescriber {
    override fun explain(row: SymbolRow, annotations: List<String>, parent: SymbolRow?): String? = when {
        // Only a top-level callable `init` qualifies. A nested or member `init` falls through to
        // the method rule.
        row.name == "init" && row.callable && parent == null -> "runs when its package loads"
        row.kind == "method" -> "a method: an interface may call it without naming it"
        else -> null
    }
}
