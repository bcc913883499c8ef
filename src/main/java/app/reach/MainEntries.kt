package app.reach

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint

/**
 * Programs begin at `main` (C#: `Main`).
 */
internal class MainEntries : EntryStrategy {
    override fun collectEntryPoints(input: ReachabilityInput): List<EntryPoint> {
        val graph = input.graph
        return graph.rows.mapIndexedNotNull { index, row ->
            if (!isMain(input, index, row)) return@mapIndexedNotNull null
            EntryPoint(id = row.id, kind = EntryKind.MAIN, why = "a main function")
        }
    }

    /**
     * A callable named `main` (or `Main` in C#) counts when it is top level, `static`,
     * `@JvmStatic`, or a member of a Kotlin `object`.
     */
    private fun isMain(input: ReachabilityInput, index: Int, row: SymbolRow): Boolean {
        val graph = input.graph
        // `&&` binds tighter than `||`, so `Main` counts only in C#, while `main` counts in every
        // language.
        if (!row.callable || !(row.name == "main" || row.language == "csharp" && row.name == "Main")) return false
        val parent = graph.parentIndexes[index]
        // A parent index below zero means no enclosing declaration.
        if (parent < 0) return true
        if (RoleDescriber.modifiers(row).contains("static")) return true
        // A symbol without recorded annotations is treated as having none.
        val annotations = input.annotationsBySymbol[index] ?: emptyList()
        if (annotations.contains("JvmStatic")) return true
        // A `main` inside a Kotlin `object` is the program's start as well.
        val parentRow = graph.rows[parent]
        return row.language == "kotlin" && parentRow.kind == "object"
    }
}
