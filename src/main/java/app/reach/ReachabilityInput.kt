/*
 * Bundles what entry strategies read: the symbol graph, annotation names per row index, routes,
 * tests per file and publishable source files.
 */
package app.reach

import com.altatix.reachability.entry.RouteAt
import com.altatix.reachability.entry.TestAt

internal class ReachabilityInput(
    val graph: SymbolIndex,
    val annotationsBySymbol: Map<Int, List<String>>,
    val routes: List<RouteAt>,
    val testsByFile: Map<String, List<TestAt>>,
    val sourceFiles: List<String>,
)
