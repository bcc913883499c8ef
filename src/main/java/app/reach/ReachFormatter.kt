package app.reach

import com.altatix.reachability.Reach
import com.altatix.reachability.ReachVerdict

/**
 * How a reach verdict is worded in the tool's answers.
 */
object ReachFormatter {
    /** The verdict's line, then (when it has more than one step) the chain from the entry point, one ref per line. */
    fun describe(verdict: ReachVerdict, index: ReachIndex): String = buildString {
        val s = verdict.symbol
        appendLine("${s.qualified} (${s.kind}, ${s.path}:${s.startLine}-${s.endLine}): ${reachLabel(verdict.reach)}. ${verdict.reason}")
        // A chain of one step is not printed.
        if (verdict.via.size > 1) {
            appendLine("Chain from the entry point:")
            // Ids with no verdict in the index are skipped, so the printed chain can show fewer
            // steps than `via` holds.
            verdict.via.forEach { id ->
                index.getVerdict(id)?.symbol?.let { row ->
                    appendLine("  ${row.qualified}  ${row.path}:${row.startLine}")
                }
            }
        }
    }.trimEnd()

    /** The short label for a reach. */
    fun reachLabel(reach: Reach): String = when (reach) {
        Reach.REACHED -> "reached"
        Reach.MAYBE -> "maybe reached"
        Reach.NOT_REACHED -> "not reached"
    }

    /**
     * A model's `symbol` argument to a verdict key: the trimmed id itself when it has a verdict,
     * else a name lookup, tried first with the flag set and then without it.
     */
    suspend fun resolveSymbolId(session: CodeSession, index: ReachIndex, query: String): String? {
        val q = query.trim()
        // An exact id is returned before any name lookup.
        if (index.getVerdict(q) != null) return q
        val firstMatch = SymbolFinder.find(session, q, true)
        if (firstMatch != null) return firstMatch
        // The lookup without the flag runs only when the flagged lookup found nothing.
        return SymbolFinder.find(session, q, false)
    }
}
