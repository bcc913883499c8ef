/*
 * Gives a reason why a symbol may be called though no call to it is seen, or null when nothing
 * suggests one. The reason is judged from the symbol's kind, its parent and the leading words of
 * its signature.
 */
package app.reach

import com.altatix.codeindexer.model.SymbolRow

class ScriptRole : RoleDescriber {
    override fun explain(
        row: SymbolRow,
        annotations: List<String>,
        parent: SymbolRow?,
    ): String? {
        // The constructor check comes before the callable check, so a constructor row gets its
        // reason even if it is not marked callable.
        if (RoleDescriber.isConstructor(row)) {
            return "a constructor: it runs when its class is made"
        }
        if (!row.callable) return null
        // Words before the first '(', '=' or ':', e.g. "export const run = (x) =>" gives
        // ["export", "const", "run"].
        val leadingWords =
            row.signature
                .trimStart()
                .substringBefore('(')
                .substringBefore('=')
                .substringBefore(':')
                .trim()
                .split(' ', '\t', '\n')
                .filter { it.isNotEmpty() }
        return when {
            // Checked before the keyword test, so a method of a non-callable parent gets this
            // reason whatever its signature starts with.
            row.kind == "method" && parent != null && !parent.callable ->
                "a class's method: an interface or a framework may call it"
            leadingWords.any { it in declarationKeywords } -> null
            // For example, "app.handler = function ()" leaves ["app.handler"]; a dotted last word
            // plus an '=' in the signature means assignment to a property.
            leadingWords.lastOrNull()?.contains('.') == true && "=" in row.signature ->
                "it is assigned to an object's property, and whoever holds the object calls it"
            // "run(x) {" leaves ["run"] with no assignment after the name, so it is an object
            // property. "run = (x) =>" also leaves ["run"], but it is an assignment and gets null.
            leadingWords.lastOrNull() == row.name && !isPropertyAssignment(row.signature, row.name) ->
                "a property of an object, and whoever receives the object may call it"
            else -> null
        }
    }

    /**
     * Looks at the text after the first occurrence of the name; when the name does not occur, the
     * rest is empty and the answer is false.
     */
    private fun isPropertyAssignment(
        signature: String,
        name: String,
    ): Boolean {
        val rest = signature.substringAfter(name, "").trimStart()
        // An arrow "=>" right after the name does not count as an assignment.
        return rest.startsWith("=") && !rest.startsWith("=>")
    }

    private companion object {
        private val declarationKeywords = setOf("function", "class", "const", "let", "var")
    }
}
