package app.reach

import com.altatix.client.response.FlowEdge
import com.altatix.reachability.EntryPoint
import com.altatix.reachability.NamePlace
import com.altatix.reachability.Reach
import com.altatix.reachability.ReachVerdict
import java.util.ArrayDeque

/**
 * Decides where every symbol stands: a pure transformation over the symbol index, the reachability index
 * and the resolved call edges.
 *
 * A symbol is reached when an entry point's calls reach it, and held when it contains something reached.
 * Otherwise it may still be kept: for a reason its language's role gives, because it is a default export or
 * its name is not a plain word, because its name is written somewhere that is kept, or because it holds
 * something kept. Every kept symbol carries a plain-language reason; what is left is not reached.
 */
object ReachAnalyzer {

    // Marks a row that is not reached, or that holds nothing reached.
    private const val GRAPH_UNSEEN = -2

    fun analyze(
        index: SymbolIndex,
        edges: List<FlowEdge>,
        annotations: Map<Int, List<String>>,
        entryPoints: List<EntryPoint>,
        reachability: ReachabilityIndex,
    ): ReachIndex {
        val count = index.rowCount
        val rows = index.rows

        // Entry points keyed by row index; a duplicate id keeps the first.
        val entryAt = HashMap<Int, EntryPoint>()
        for (entry in entryPoints) {
            // An entry point whose id is not a known row is skipped here, though it was given.
            entryAt.putIfAbsent(index.indexOfId(entry.id) ?: continue, entry)
        }

        // Forward reach over local rows; only call edges whose both ends are known rows count.
        val callees = Array(count) { ArrayList<Int>(0) }
        for (edge in edges) {
            if (edge.type != "call") continue
            val from = index.indexOfId(edge.from) ?: continue
            // The edge is dropped when its target is not a known row; an edge repeated in the list
            // gives a repeated callee, which the visited check absorbs.
            callees[from].add(index.indexOfId(edge.to) ?: continue)
        }
        val reachedFrom = IntArray(count) { GRAPH_UNSEEN } // index = predecessor on the path, -1 = an entry point
        val frontier = ArrayDeque<Int>()
        // Every root is marked -1 before the walk, so an entry point that another entry also calls
        // keeps -1 and starts its own chain.
        for (rootIndex in entryAt.keys.sorted()) { // sorted: deterministic which root wins a tie
            reachedFrom[rootIndex] = -1
            frontier.add(rootIndex)
        }
        while (frontier.isNotEmpty()) {
            val current = frontier.poll()!!
            // Breadth-first with first visit winning: reachedFrom traces a chain with the fewest
            // calls from some root.
            for (callee in callees[current]) if (reachedFrom[callee] == GRAPH_UNSEEN) {
                reachedFrom[callee] = current
                frontier.add(callee)
            }
        }
        // Every ancestor of a reached row that is not reached itself records the reached row it holds.
        val holdsReached = IntArray(count) { GRAPH_UNSEEN } // index = reached child exposed by this ancestor
        for (at in 0 until count) if (reachedFrom[at] != GRAPH_UNSEEN) {
            var parent = index.parentIndexes[at]
            // The walk stops at a reached ancestor, whose kept state covers the rest, and at one
            // already marked, whose ancestors an earlier walk already covered. Since rows go in
            // ascending order, each ancestor records the lowest-index reached row under it.
            while (parent >= 0 && reachedFrom[parent] == GRAPH_UNSEEN && holdsReached[parent] == GRAPH_UNSEEN) {
                holdsReached[parent] = at
                parent = index.parentIndexes[parent]
            }
        }

        val kept = BooleanArray(count)
        val reason = arrayOfNulls<String>(count)
        val evidence = arrayOfNulls<NamePlace>(count)
        val pending = ArrayDeque<Int>()
        // The first reason given wins, so the order of the keep calls below decides which reason a
        // row shows.
        fun keep(row: Int, because: String, at: NamePlace?) {
            if (kept[row]) return
            kept[row] = true
            reason[row] = because
            evidence[row] = at
            pending.add(row)
        }

        // Rows grouped by the name id their name has in the reachability index.
        val rowsByNameId = HashMap<Int, MutableList<Int>>()
        rows.forEachIndexed { row, symbol ->
            reachability.nameIndex[symbol.name]?.let { nameId ->
                rowsByNameId.getOrPut(nameId) { ArrayList() }.add(row)
            }
        }

        // The first place each name is written; rows bearing that name whose container is kept are kept.
        val namePlace = arrayOfNulls<NamePlace>(reachability.nameIndex.size)
        fun writeName(nameId: Int, at: NamePlace) {
            // Only the first place a name is written is recorded; later writes change nothing.
            if (namePlace[nameId] != null) return
            namePlace[nameId] = at
            val nameRows = rowsByNameId[nameId].orEmpty()
            // A row whose container is not yet kept is skipped here and picked up later through
            // the member loop, once the container is kept.
            for (row in nameRows) if (!kept[row] && keptByContainment(index, kept, row)) keep(
                row,
                "its name is written at ${at.path}:${at.line}, where the index could not link it to a declaration",
                at,
            )
        }

        // The reason each row would be kept on its own: its language's role first, then how its name is used.
        val roleReason = arrayOfNulls<String>(count)
        for (row in 0 until count) {
            val symbol = rows[row]
            val role = RoleDescriber.forLanguage(symbol.language)
            val parentIndex = index.parentIndexes[row]
            // A role's own explanation outranks the default-export and plain-word checks.
            roleReason[row] = role.explain(
                symbol,
                annotations[row].orEmpty(),
                if (parentIndex >= 0) rows[parentIndex] else null,
            ) ?: when {
                reachability.exported[row] ->
                    "its file's default export, which is imported by any name"
                !ReachabilityIndex.isIdentifier(symbol.name) ->
                    "its name is not a plain word, so where it is used is not looked for"
                else -> null
            }
        }

        // Entry points, reached rows and rows holding reached code are kept first.
        for (row in 0 until count) {
            val entry = entryAt[row]
            when {
                // Entry points are checked first because their reachedFrom is -1 and would
                // otherwise read only as "reached".
                entry != null -> keep(row, "an entry point: ${entry.why}", null)
                reachedFrom[row] != GRAPH_UNSEEN -> keep(row, "reached", null)
                holdsReached[row] != GRAPH_UNSEEN -> keep(row, "holds reached code", null)
            }
        }
        // Names the reachability index already places are written there.
        for ((nameId, at) in reachability.places.withIndex()) if (at != null) writeName(nameId, at)
        // A top-level row with a reason of its own is kept.
        for (row in 0 until count) if (roleReason[row] != null && index.parentIndexes[row] < 0) {
            // A nested row with its own reason waits until its container is kept.
            keep(row, roleReason[row]!!, null)
        }

        // Each row is queued at most once, because keep ignores kept rows, so this loop ends after
        // at most count rounds.
        while (pending.isNotEmpty()) {
            val row = pending.poll()!!
            val symbol = rows[row]
            // When X is kept, whatever holds X is kept too.
            val parent = index.parentIndexes[row]
            if (parent >= 0 && !kept[parent]) keep(parent, "holds ${symbol.name}, which is kept", null)
            // Members of a kept row follow it: by their own reason, else by a place where their name is written.
            for (member in index.childIndexes[row]) if (!kept[member]) {
                val memberReason = roleReason[member]
                if (memberReason != null) {
                    keep(member, memberReason, null)
                } else {
                    // A member whose name the reachability index lacks, or whose name has no
                    // recorded place, stays unkept for now.
                    val memberNameId = reachability.nameIndex[rows[member].name] ?: continue
                    val place = namePlace[memberNameId] ?: continue
                    keep(
                        member,
                        "its name is written at ${place.path}:${place.line}, " +
                            "where the index could not link it to a declaration",
                        place,
                    )
                }
            }
            // A callable kept for its own reason counts as a place where its name is written, unless its role
            // special-cases it or it is a default export.
            if (roleReason[row] != null &&
                symbol.callable &&
                !RoleDescriber.isSpecialCase(symbol) &&
                !reachability.exported[row] &&
                // A top-level Go `init` does not write the name it shares with every other file's init.
                !(symbol.language == "go" && symbol.name == "init" && parent < 0)
            ) {
                reachability.nameIndex[symbol.name]
                    ?.also { writeName(it, NamePlace(symbol.path, symbol.startLine)) }
            }
            // Names written inside this row are written at their lines: pairs of name id and line.
            val occurrences = reachability.namesWrittenIn(row)
            // The occurrences are flat pairs: even slots hold a name id, odd slots the line it is
            // on.
            var i = 0
            while (i < occurrences.size) {
                writeName(occurrences[i], NamePlace(symbol.path, occurrences[i + 1]))
                i += 2
            }
        }

        // The graph said nothing; name how it falls: kept for a reason, or not reached.
        val verdicts = HashMap<String, ReachVerdict>(count * 2)
        for (row in 0 until count) {
            val symbol = rows[row]
            val entry = entryAt[row]
            verdicts[symbol.id] = when {
                // Kept but neither reached nor holding reached code gives MAYBE, with the first
                // place its name was written, if any, as evidence.
                reachedFrom[row] == GRAPH_UNSEEN && holdsReached[row] == GRAPH_UNSEEN && kept[row] ->
                    ReachVerdict(
                        symbol = symbol,
                        reach = Reach.MAYBE,
                        reason = "No resolved call reaches it, but ${reason[row]}.",
                        named = evidence[row],
                    )
                reachedFrom[row] == GRAPH_UNSEEN && holdsReached[row] == GRAPH_UNSEEN ->
                    ReachVerdict(
                        symbol = symbol,
                        reach = Reach.NOT_REACHED,
                        reason = "No entry point reaches it, and its name is written nowhere but in " +
                            "code that is not reached either.",
                    )
                else -> {
                    // Reached rows, entry points among them, and rows that hold reached code all
                    // land here.
                    val chain = idChain(row, reachedFrom, holdsReached, index)
                    val root = index.indexOfId(chain.first())?.let { entryAt[it] }
                    ReachVerdict(
                        symbol = symbol,
                        reach = Reach.REACHED,
                        reason = when {
                            entry != null -> "An entry point: ${entry.why}."
                            reachedFrom[row] == GRAPH_UNSEEN -> {
                                val held = rows[holdsReached[row]]
                                "Holds ${held.qualified}, which is reached from " +
                                    "${root?.why ?: "an entry point"}."
                            }
                            else -> "Reached from ${rows[index.indexOfId(chain.first())!!].qualified} " +
                                "(${root?.why ?: "an entry point"}) in ${chain.size - 1} " +
                                "call${if (chain.size == 2) "" else "s"}."
                        },
                        via = chain,
                        entry = entry?.kind,
                    )
                }
            }
        }
        // Unlike entryAt, this list keeps duplicate ids.
        return ReachIndex(
            verdicts,
            entryPoints.filter { index.indexOfId(it.id) != null },
        )
    }

    /**
     * The symbol ids along the call chain from an entry point down to [start]. For a symbol kept only because
     * it holds reached code, the chain ends at the reached descendant it holds, followed by [start] itself.
     */
    private fun idChain(start: Int, reachedFrom: IntArray, holdsReached: IntArray, index: SymbolIndex): List<String> {
        // A row that is not reached itself traces the chain of the reached descendant it holds.
        val down = if (reachedFrom[start] != GRAPH_UNSEEN) start else holdsReached[start]
        val chain = ArrayList<String>()
        var at = down
        // The walk ends at the root, whose predecessor is -1.
        while (at >= 0) {
            chain.add(index.rows[at].id)
            at = reachedFrom[at]
        }
        chain.reverse()
        // For a holding row the chain is root, …, held descendant, then the row itself.
        if (down != start) chain.add(index.rows[start].id)
        return chain
    }

    /**
     * A top-level row counts as sitting in a kept container.
     */
    private fun keptByContainment(index: SymbolIndex, kept: BooleanArray, row: Int): Boolean =
        index.parentIndexes[row] < 0 || kept[index.parentIndexes[row]]
}
