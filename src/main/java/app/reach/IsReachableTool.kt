/*
 * Answers whether code is reached from entry points by reading verdicts from a reachability index
 * that is loaded fresh on every call. Input is normalized first; when `symbol` is present it wins,
 * otherwise `path` selects every verdict in one file. The file mode lists each declaration with
 * its label and reason under a tally. The symbol mode resolves the argument to a verdict key
 * through ReachFormatter, then returns that verdict's description and a hint chosen by its reach.
 * Missing input, an unindexed folder or an unknown name end the call with a ToolErrors error that
 * names a next step.
 */
package app.reach

import com.altatix.ai.agent.ToolResult
import com.altatix.reachability.Reach
import com.altatix.reachability.ReachVerdict
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `is_reachable`: whether a function or class is reached from the folder's entry points, answered
 * from the index's reachability verdicts rather than from search.
 *
 * Two modes: a single `symbol` (with the chain of calls from the entry point) or a `path` (every
 * declaration in the file in one call).
 */
class IsReachableTool(
    private val session: CodeSession,
    /** Source of the current reachability index; yields null while no folder is indexed. */
    private val indexSource: ReachabilityLoader,
) : AgentTool() {
    override val name: String = "is_reachable"

    override val title: String = "Checking what runs"

    override val description: String =
        "Whether code runs: is a function or class reached from the folder's entry " +
            "points (main functions, tests, routes, framework annotations)? Answers " +
            "reached (with the chain of calls from the entry point), maybe (no resolved " +
            "call reaches it, but its name is used where the index could not link it, or " +
            "the language or a framework calls it), or not reached (nothing outside other " +
            "unreached code names it: safe to call dead). Give `symbol` for one " +
            "declaration, or `path` for every declaration of a file."

    override val inputSchema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "symbol",
            "The function or class: its symbol_id when the question's context gave one, " +
                "else `path/File.kt:42` (a line inside it) or `Owner.name`.",
        )
        .addStringProperty("path", "A file, to judge every declaration in it instead.")
        .build()

    override suspend fun execute(input: JsonNode): ToolResult {
        val index = indexSource.loadReachability()
            ?: throw ToolErrors.error("No folder is indexed yet.", "open a folder and wait for its index.")
        // A JSON null counts as absent, and the path is normalized, e.g. " ./src/A.kt/ " becomes
        // "./src/A.kt/", then "src/A.kt/", then "src/A.kt"; a blank result becomes null.
        val path = input.get("path")?.takeIf { !it.isNull }?.asString()?.trim()?.removePrefix("./")?.trim('/')?.ifBlank { null }
        val symbol = input.get("symbol")?.takeIf { !it.isNull }?.asString()?.trim()?.ifBlank { null }

        // `symbol` takes precedence, so `path` is read only when no symbol was given.
        if (symbol == null) {
            if (path == null) throw ToolErrors.error("Give `symbol` or `path`.", "call is_reachable with the function or the file.")
            val verdicts = index.verdictsForPath(path)
            // An empty list means either that the file has no judged declarations or that the path
            // is unknown, so the message covers both cases.
            if (verdicts.isEmpty()) {
                throw ToolErrors.error(
                    "$path declares nothing reachability judges, or is not in the index.",
                    "check the path with list_files.",
                )
            }
            val body = verdicts.joinToString("\n") {
                "- ${it.symbol.qualified} :${it.symbol.startLine} ${ReachFormatter.reachLabel(it.reach)}. ${it.reason}"
            }
            // Iterates every Reach value, so zero counts still appear, e.g. "3 reached, 0 maybe
            // reached, 1 not reached".
            val tally = Reach.entries.joinToString(", ") { reach ->
                "${verdicts.count { it.reach == reach }} ${ReachFormatter.reachLabel(reach)}"
            }
            return ToolErrors.result(
                body = "$path: $tally.\n$body",
                summary = "$path: $tally",
                hint = "ask is_reachable with one symbol for the chain that reaches it.",
            )
        }

        // Tries the trimmed text as an exact verdict id first, then two SymbolFinder lookups; null
        // only when all three miss.
        val symbolId = ReachFormatter.resolveSymbolId(session, index, symbol)
            ?: throw ToolErrors.error(
                "No function or class \"$symbol\" is in the index.",
                "find it with find_symbol, then pass its symbol_id.",
            )
        // A resolved id with no verdict is reported through failure, not error, and no next step
        // is offered.
        val verdict = index.getVerdict(symbolId)
            ?: throw ToolErrors.failure("\"$symbol\" is not code reachability judges (markup or data).")
        // The summary keeps only the name and label, while the body adds the kind, location,
        // reason and chain of calls.
        return ToolErrors.result(
            body = ReachFormatter.describe(verdict, index),
            summary = "${verdict.symbol.name}: ${ReachFormatter.reachLabel(verdict.reach)}",
            hint = when (verdict.reach) {
                Reach.REACHED -> "the chain is proven by resolved calls; read its steps with read_code if the path matters."
                Reach.MAYBE -> "maybe is not dead: read where its name is used before calling it unused."
                Reach.NOT_REACHED -> "nothing names it outside other unreached code; it can be removed together with them."
            },
        )
    }
}
