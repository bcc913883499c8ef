/*
 * Gathers entry points from a fixed list of strategies and merges them into one list with no
 * repeated ids.
 */
package app.reach

import com.altatix.reachability.EntryPoint

internal fun interface EntryStrategy {
    fun collectEntryPoints(input: ReachabilityInput): List<EntryPoint>

    companion object {
        private val strategies: List<EntryStrategy> = listOf(
            MainEntries(),
            TestEntries(),
            RouteEntries(),
            AnnotationEntryStrategy(),
            LibraryEntries()
        )

        // distinctBy keeps the first entry per id, so list order decides which strategy's kind and
        // reason survive when two strategies flag the same symbol.
        fun dedupedEntryPoints(input: ReachabilityInput): List<EntryPoint> =
            strategies
                .flatMap { it.collectEntryPoints(input) }
                .distinctBy { it.id }
    }
}
