package app.reach

import com.altatix.codeindexer.model.SymbolRow

/**
 * Languages without rules of their own still get the universal ones: constructors and methods.
 */
class GenericRole : RoleDescriber {
    override fun explain(row: SymbolRow, annotations: List<String>, parent: SymbolRow?): String? = when {
        // Constructors are checked before the method rule, so they get the constructor reason.
        RoleDescriber.isConstructor(row) -> "a constructor: it runs when its type is made"
        // `&&` binds tighter than `||`: either the kind is method, or the symbol is callable and a
        // non-callable declaration encloses it.
        row.kind == "method" || row.callable && parent != null && !parent.callable ->
            "a method: a trait or interface may call it without naming it"
        else -> null
    }
}
