/*
 * Hand-built symbol rows and reachability inputs, so tests can set lines, kinds, languages and
 * signatures exactly. row fixes the id and qualified name, and input wraps rows in a SymbolIndex
 * with annotations, tests, routes and source folders. analyze runs the full verdict pipeline over
 * the given sources and calls.
 */
package app.reach

import com.altatix.client.response.FlowEdge
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.entry.RouteAt
import com.altatix.reachability.entry.TestAt

/** Symbol rows written by hand, for languages the stand-in indexer does not read. */
object Rows {
    /**
     * For example, row("used", "app/Main.kt", 7, owner = "Holder") gets id "app/Main.kt:7:used"
     * and qualified name "Holder.used". A row is callable only for the function, method and
     * constructor kinds, and two rows with the same path, start and name share an id.
     */
    fun row(
        name: String,
        path: String,
        start: Int,
        end: Int = start,
        kind: String = "function",
        language: String = "kotlin",
        signature: String = "fun $name()",
        owner: String = "",
    ) = SymbolRow(
        "$path:$start:$name", name, if (owner.isEmpty()) name else "$owner.$name", kind, language, path, start, end,
        signature, kind in setOf("function", "method", "constructor"), owner,
    )

    /** What the entry strategies read, built as ReachabilityLoader builds it. */
    internal fun input(
        rows: List<SymbolRow>,
        annotations: Map<SymbolRow, List<String>> = emptyMap(),
        tests: Map<String, List<TestAt>> = emptyMap(),
        routes: List<RouteAt> = emptyList(),
        sourceFolders: List<String> = emptyList(),
    ): ReachabilityInput {
        // Each annotated row must be among the rows, since its id is looked up with !!. Every
        // indexed path gets a test list, empty when none is given; tests for paths outside the
        // rows are dropped.
        val graph = SymbolIndex(rows)
        return ReachabilityInput(
            graph,
            annotations.mapKeys { graph.indexOfId(it.key.id)!! },
            routes,
            graph.paths.associateWith { tests[it].orEmpty() },
            sourceFolders,
        )
    }

    /** The verdicts for [rows], their files' [sources] and the [calls] between them, as ReachabilityLoader joins them. */
    fun analyze(rows: List<SymbolRow>, sources: Map<String, String>, calls: List<Pair<SymbolRow, SymbolRow>> = emptyList()): ReachIndex {
        val input = input(rows)
        // The index reads each given source through the visit callback; paths with no source are
        // never visited.
        val reachability = ReachabilityIndex.build(input.graph) { visit -> sources.forEach { (path, text) -> visit(path, text) } }
        return ReachAnalyzer.analyze(
            input.graph,
            calls.map { (from, to) -> FlowEdge("call", from.id, to.id) },
            input.annotationsBySymbol,
            EntryStrategy.dedupedEntryPoints(input),
            reachability,
        )
    }
}
