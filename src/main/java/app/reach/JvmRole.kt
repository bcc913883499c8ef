package app.reach

import com.altatix.codeindexer.model.SymbolRow

/** Kotlin, Java, Scala, Groovy — the JVM, where a supertype serves calls made to it. */
class JvmRole : RoleDescriber {
    override fun explain(row: SymbolRow, annotations: List<String>, parent: SymbolRow?): String? {
        // Checked first, so an overriding operator or constructor is reported as an override. Java
        // marks this with `@Override`, Kotlin with the keyword.
        if ("Override" in annotations || RoleDescriber.modifiers(row).contains("override")) {
            return "overrides a member of its supertype, which is called instead"
        }
        val modifiers = RoleDescriber.modifiers(row)
        return when {
            "operator" in modifiers -> "an operator: the language calls it for its syntax"
            "actual" in modifiers || "expect" in modifiers -> "a platform declaration (expect/actual)"
            // A companion object, named `Companion` unless it is given a name.
            row.kind == "object" && (row.name == "Companion" || "companion" in modifiers) ->
                "its class's companion object"
            RoleDescriber.isConstructor(row) -> "a constructor: it runs when its class is made"
            // A non-private, non-static Java method of a class may override a supertype's without saying so.
            row.language == "java" && row.callable && parent != null && !parent.callable &&
                "private" !in modifiers && "static" !in modifiers ->
                "a method: it may override its supertype's, which Java need not say"
            else -> null
        }
    }
}
