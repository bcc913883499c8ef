package app.reach

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint

/**
 * In a library every public symbol under one of the source folders is somewhere a consumer may
 * begin, so each one is an entry point. Symbols in test files are skipped, and so are symbols
 * hidden by their own visibility or by that of an enclosing declaration.
 */
internal class LibraryEntries : EntryStrategy {
    override fun collectEntryPoints(input: ReachabilityInput): List<EntryPoint> {
        // No source folders means no library entries.
        if (input.sourceFiles.isEmpty()) return emptyList()
        val graph = input.graph
        // A folder matches only whole path segments, so "src" takes "src/a.kt" but not
        // "srcgen/a.kt". An empty folder entry matches every path. The first matching folder names
        // the label.
        return graph.rows.mapIndexedNotNull { index, row ->
            val folder = input.sourceFiles.firstOrNull { it.isEmpty() || row.path.startsWith("$it/") }
                ?: return@mapIndexedNotNull null
            // Inside a source folder, test files and symbols that are not exported still yield
            // nothing.
            if (isTestPath(row.path) || !isExported(index, graph.rows, graph.parentIndexes)) return@mapIndexedNotNull null
            EntryPoint(
                id = row.id,
                kind = EntryKind.LIBRARY,
                why = "the public API of the library ${folder.ifEmpty { "this folder publishes" }}",
            )
        }
    }

    /**
     * Exported is a property of the whole declaration path, not of the symbol's own line: a
     * member is not public while an enclosing declaration is private, however public it reads.
     */
    private fun isExported(index: Int, rows: List<SymbolRow>, parents: IntArray): Boolean {
        // Walk from the symbol out through its enclosing declarations. Any hidden level hides the
        // symbol.
        var current = index
        while (current >= 0) {
            val row = rows[current]
            val modifiers = RoleDescriber.modifiers(row)
            if (modifiers.contains("private") || modifiers.contains("internal") || modifiers.contains("fileprivate")) {
                return false
            }
            // A leading `_` or `#` hides a name in every language, not only those that use the
            // convention.
            if (row.name.startsWith("_") || row.name.startsWith("#")) return false
            // A parent index below zero marks top level. Only there do the JavaScript rules ask
            // for `export`.
            val topLevel = parents[current] < 0
            when (row.language) {
                // In JavaScript and TypeScript a top-level declaration is public only with `export`.
                "typescript", "jsx", "tsx", "javascript" -> {
                    if (topLevel && !modifiers.contains("export")) return false
                }
                // Go has no keyword at all: an identifier is exported by starting with a capital.
                "go" -> if (row.name.firstOrNull()?.isUpperCase() != true) return false
                // Without `pub` or `pub(…)` the item is private.
                "rust" -> if (!modifiers.contains("pub") && modifiers.none { it.startsWith("pub(") }) return false
            }
            // This reaches below zero after the top-level declaration, which ends the walk.
            current = parents[current]
        }
        return true
    }

    private fun isTestPath(path: String): Boolean {
        // Lowercase it and force one leading slash, so "Test/Foo.kt" becomes "/test/foo.kt" and
        // still matches "/test/". A Kotlin or Java file name is matched as written, so "FooTest.kt"
        // is a test and "Latest.kt" is not.
        val p = "/" + path.lowercase().trimStart('/')
        return p.contains("/test/") || p.contains("/tests/") || p.contains("/__tests__/") ||
            path.endsWith("Test.kt") || path.endsWith("Test.java") || p.endsWith(".test.ts") ||
            p.endsWith(".test.tsx") || p.endsWith(".spec.ts") || p.endsWith(".spec.tsx") ||
            p.endsWith("_test.go") || p.endsWith("_test.py")
    }
}
