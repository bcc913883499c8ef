package app.reach

import com.altatix.codeindexer.model.SymbolRow

/**
 * Python's special methods are called through syntax — `len(x)` calls `__len__` and still has no caller the graph can find.
 */
class PythonRole : RoleDescriber {
    override fun explain(row: SymbolRow, annotations: List<String>, parent: SymbolRow?): String? = when {
        // Requiring more than four characters rules out "__" and "____". "__len__" passes. This
        // check runs before the constructor rule, so a dunder initializer gets this reason.
        RoleDescriber.isSpecialMethod(row) ->
            "a special method: the language calls it for its syntax"
        RoleDescriber.isConstructor(row) -> "a constructor: it runs when its class is made"
        // A callable inside a non-callable parent is a class member, not a nested function.
        row.callable && parent != null && !parent.callable ->
            "a class's method: it may override its base class's, which calls it"
        else -> null
    }
}
