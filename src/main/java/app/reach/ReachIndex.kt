package app.reach

import com.altatix.reachability.EntryPoint
import com.altatix.reachability.Reach
import com.altatix.reachability.ReachVerdict

/**
 * [ReachIndex] holds every verdict, indexed by symbol id and by path. Nothing mutates it after it is built.
 */
class ReachIndex(
    private val verdictsById: Map<String, ReachVerdict>,
    /** The entry points that sit on a symbol this index knows. */
    val entryPoints: List<EntryPoint>,
) {

    /**
     * The lists keep the order of verdictsById's values; verdictsForPath sorts them anyway, so
     * that order never reaches a caller.
     */
    private val verdictsByPath: Map<String, List<ReachVerdict>> = verdictsById.values.groupBy { it.symbol.path }

    /**
     * A deterministic estimate of how much this holds, computed once from the verdicts alone.
     */
    val sizeEstimate: Long = verdictsById.values.fold(0L) { total, verdict ->
        total +
            300 +
            2L * (verdict.symbol.path.length + verdict.symbol.signature.length + verdict.reason.length) +
            40L * verdict.via.size
    }

    /** Every path that has a verdict. */
    val paths: Set<String> get() = verdictsByPath.keys

    /**
     * Null for an id this index has no verdict for.
     */
    fun getVerdict(id: String): ReachVerdict? = verdictsById[id]

    /** Return the path's verdicts sorted by start line, an enclosing span before the spans it holds. */
    fun verdictsForPath(path: String): List<ReachVerdict> =
        verdictsByPath[path].orEmpty().sortedWith(
            compareBy(
                { it.symbol.startLine },
                { -it.symbol.endLine },
            ),
        )

    /**
     * Every not-reached symbol that does not sit inside another not-reached symbol of the same file. When two
     * describe the same span, a non-callable one wins over a callable one, then the one with the shorter owner,
     * then the one with the smaller id.
     */
    fun unreachedTopLevel(): List<ReachVerdict> {
        // Only not-reached verdicts take part, so a not-reached symbol inside a reached or maybe
        // one is still listed.
        val notReached = verdictsById.values.filter { it.reach == Reach.NOT_REACHED }
        return notReached
            .groupBy { it.symbol.path }
            .flatMap { (_, group) ->
                group.filter { candidate ->
                    group.none { parent ->
                        parent !== candidate &&
                            parent.symbol.startLine <= candidate.symbol.startLine &&
                            parent.symbol.endLine >= candidate.symbol.endLine &&
                            (
                                parent.symbol.startLine != candidate.symbol.startLine ||
                                    parent.symbol.endLine != candidate.symbol.endLine ||
                                    (!parent.symbol.callable && candidate.symbol.callable) ||
                                    (
                                        parent.symbol.callable == candidate.symbol.callable &&
                                            (
                                                parent.symbol.owner.length < candidate.symbol.owner.length ||
                                                    (
                                                        parent.symbol.owner.length == candidate.symbol.owner.length &&
                                                            parent.symbol.id < candidate.symbol.id
                                                        )
                                                )
                                        )
                                )
                    }
                }
            }
            .sortedWith(
                compareBy(
                    { it.symbol.path },
                    { it.symbol.startLine },
                    { it.symbol.callable },
                ),
            )
    }
}
