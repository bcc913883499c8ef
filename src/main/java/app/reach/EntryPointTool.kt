/*
 * Lists the entry points of the loaded reachability index as a paged text report. execute loads
 * the index, reads the optional kind, path and page arguments, and pairs each entry point with its
 * verdict's symbol. It then filters the rows, sorts them by kind order, path and start line, and
 * cuts out one page. It returns the page as body, summary and hint, and throws through ToolErrors
 * when no index is loaded or the kind is unknown.
 */
package app.reach

import com.altatix.ai.agent.ToolResult
import com.altatix.reachability.EntryKind
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Every place the folder's code starts running. Filter by `kind` and by `path`
 * (a folder), paged at 60 a page.
 */
class EntryPointTool(private val indexProvider: ReachabilityLoader) : AgentTool() {

    override val name: String = "entry_points"
    override val title: String = "Finding where the code starts"
    override val description: String =
        "Where the folder's code starts running: main functions, tests, HTTP routes, " +
            "declarations a framework calls through an annotation, and a published " +
            "library's public API. Each with its file and line and why it is an entry " +
            "point. Filter by `kind` and by `path` (a folder)."

    override val inputSchema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addEnumProperty(
                "kind",
                EntryKind.entries.map { it.id },
                "Only entry points of this kind.",
            )
            .addStringProperty("path", "Only entry points in this folder or file.")
            .addIntegerProperty("page", "Which page of 60, from 1. Default 1.")
            .build()

    override suspend fun execute(input: JsonNode): ToolResult {
        val reach = indexProvider.loadReachability()
            ?: throw ToolErrors.error("No folder is indexed yet.", "open a folder and wait for its index.")

        // A missing, null or blank kind means no kind filter; any other value must equal some
        // EntryKind id exactly.
        val kindArg = input.get("kind")?.takeIf { !it.isNull }?.asString()?.trim()?.ifBlank { null }
        val kind = kindArg?.let { raw ->
            EntryKind.entries.firstOrNull { it.id == raw }
                ?: throw ToolErrors.error(
                    "Unknown entry kind \"$raw\".",
                    "use one of: ${EntryKind.entries.joinToString(", ") { it.id }}.",
                )
        }
        // The path is normalised so that "./src/app/" becomes "src/app". The filter then matches
        // that exact file path or anything under "src/app/", and the added slash keeps
        // "src/application" out.
        val pathArg = input.get("path")?.takeIf { !it.isNull }?.asString()?.trim()
            ?.removePrefix("./")?.trim('/')?.ifBlank { null }
        // A missing page, or one below 1, becomes 1; a page past the end is clamped at the next
        // step.
        val page = input.get("page")?.takeIf { !it.isNull }?.asInt().let { (it ?: 1).coerceAtLeast(1) }

        // Join every entry point with its symbol; points without a verdict are dropped.
        val rows = reach.entryPoints
            .mapNotNull { p -> reach.getVerdict(p.id)?.let { p to it.symbol } }
            .filter { (p, row) ->
                (kind == null || p.kind == kind) &&
                    (pathArg == null || row.path == pathArg || row.path.startsWith("$pathArg/"))
            }
            .sortedWith(compareBy({ it.first.kind.ordinal }, { it.second.path }, { it.second.startLine }))

        // The message names the active filters, for example "No entry points of kind X under src".
        if (rows.isEmpty()) {
            val scope = (kind?.let { " of kind ${it.id}" } ?: "") + (pathArg?.let { " under $it" } ?: "")
            return ToolErrors.result("No entry points$scope.", summary = "No entry points")
        }

        // Ceiling division: 61 rows give (61 + 59) / 60 = 2 pages, and since rows is not empty
        // there is at least one page.
        val totalPages = (rows.size + PAGE_SIZE - 1) / PAGE_SIZE
        // A page past the last shows the last page rather than an empty list.
        val current = page.coerceAtMost(totalPages)
        val shown = rows.drop((current - 1) * PAGE_SIZE)
            .take(PAGE_SIZE)

        // The counts cover every filtered row, not only the page shown.
        val tally = rows.groupingBy { it.first.kind.id }.eachCount()
            .entries.joinToString(", ") { "${it.value} ${it.key}" }

        val out = buildString {
            appendLine("${rows.size} entry points ($tally); page $current of $totalPages.")
            for ((p, row) in shown) {
                appendLine("- [${p.kind.id}] ${row.qualified}  ${row.path}:${row.startLine}  ${p.why}")
            }
        }.trimEnd()

        // The hint appears only while later pages remain; on the last page it is null.
        val next = if (current < totalPages)
            "call entry_points with page ${current + 1} for the next $PAGE_SIZE, " +
                "or filter by kind or path."
        else null

        return ToolErrors.result(body = out, summary = "${rows.size} entry points", hint = next)
    }

    private companion object {
        /**
         * This must stay in step with "page of 60" in the schema and class text.
         */
        const val PAGE_SIZE: Int = 60
    }
}
