package app.reach

import com.altatix.codeindexer.model.SymbolRow

/**
 * Explains why a symbol may be called although no caller reaches it; each language has its own rules.
 */
interface RoleDescriber {
    companion object {
        /**
         * One instance per language is shared by every row, so `explain` keeps no state between
         * calls.
         */
        private val jvmRole = JvmRole()
        private val scriptRole = ScriptRole()
        private val pythonRole = PythonRole()
        private val goRole = GoRole()
        private val genericRole = GenericRole()

        /** The role describer used for a row's reason; an unknown language gets the generic one, which claims only ctors and callable members. */
        fun forLanguage(language: String): RoleDescriber = when (language) {
            "kotlin", "java", "scala", "groovy" -> jvmRole
            "typescript", "tsx", "javascript", "jsx" -> scriptRole
            "python" -> pythonRole
            "go" -> goRole
            else -> genericRole
        }

        /**
         * The words of a row's signature before its parameter list, such as its modifier keywords.
         */
        fun modifiers(row: SymbolRow): Set<String> = row.signature.substringBefore('(')
            .split(' ', '\t', '\n').filter { it.isNotBlank() }.toSet()

        /** Whether the row is a constructor or initializer, by its kind. */
        fun isConstructor(row: SymbolRow): Boolean = row.kind == "constructor" || row.kind == "init"

        /**
         * Whether the language gives the row its role under a name that many types share: a constructor or
         * initializer, or a special `__name__` method.
         */
        fun isSpecialCase(row: SymbolRow): Boolean = isConstructor(row) || isSpecialMethod(row)

        /**
         * Whether the row is a special `__name__` method. Requiring more than four characters rules out "__"
         * and "____"; "__len__" passes.
         */
        fun isSpecialMethod(row: SymbolRow): Boolean =
            row.name.length > 4 && row.name.startsWith("__") && row.name.endsWith("__")
    }

    /** The reason [row] may be called without a visible caller, in plain words — or null when no rule applies. */
    fun explain(row: SymbolRow, annotations: List<String>, parent: SymbolRow?): String?
}
