/*
 * Builds a reachability index for the workspace's current index snapshot and caches it per root
 * and snapshot. Routes come from the optional API doc manager. Then, on the IO dispatcher, the
 * symbol graph is built and files are scanned, recording build files along the way. Annotations
 * and tests are gathered into a ReachabilityInput, and entry points are merged from all
 * strategies. Finally, ReachAnalyzer combines these with call-graph edges.
 */
package app.reach

import com.altatix.apidoc.ApiDocManager
import com.altatix.cache.MemoryPolicy
import com.altatix.reachability.entry.RouteAt
import com.altatix.reachability.entry.TestAt
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Builds and caches the reachability index for the current workspace. */
class ReachabilityLoader(
    private val context: CodeSession,
    private val managerProvider: () -> ApiDocManager?,
    scope: CoroutineScope,
) {
    /**
     * Holds up to 4 indexes, each kept up to one hour after writing, weighed by sizeEstimate
     * against a 128 MiB (134,217,728-byte) limit.
     */
    private val cache = AsyncCache<String, ReachIndex>(
        scope = scope,
        policy = MemoryPolicy(
            capacity = 4,
            ttlAfterWrite = Duration.ofHours(1),
            maxWeight = 128L * 1024 * 1024,
        ),
        weigher = { w -> weigh(w) },
    )

    fun register(registry: CacheRegistry) {
        registry.register("Reachability", cache)
    }

    /** Reachability for the current snapshot, null when there is no project root or snapshot. */
    suspend fun loadReachability(): ReachIndex? {
        val root = context.projectRoot() ?: return null
        val snapshot = context.index().snapshot ?: return null
        // A cached index is found again only for the same root and snapshot pair; a changed
        // snapshot forms a new key.
        return cache.getOrLoad("$root|$snapshot") {
            computeReachability(
                root,
            )
        }
    }

    private suspend fun computeReachability(root: Path): ReachIndex {
        // Routes are optional: a missing manager or a failed lookup yields none.
        val routes = runCatching {
            managerProvider()?.loadEndpoints()?.routes ?: emptyList()
        }.getOrDefault(emptyList()).mapNotNull { r ->
            val h = r.handler
            // A route's file comes from its handler when known, otherwise from the route itself,
            // and a route with neither is dropped. The line prefers the handler's start line, and
            // the label joins method and path, e.g. "GET /users".
            val f = h?.file ?: r.file ?: return@mapNotNull null
            RouteAt(f, h?.startLine ?: r.line, "${r.method} ${r.path}")
        }
        // Routes are resolved before this block. The rest runs on the IO dispatcher and is
        // interrupted if the calling coroutine is cancelled.
        return runInterruptible(Dispatchers.IO) {
            val graph = SymbolIndex(context.index().symbols())

            // This list is filled by scanFiles through the refs callback during build, so it is
            // read only after build returns.
            val buildFilePaths = ArrayList<String>()

            val reachability = ReachabilityIndex.build(index = graph, refs = { onFile -> scanFiles(root, buildFilePaths, onFile) })
            val annotationsBySymbol = TypeRefMapper.namesBySymbol(graph, context.index().typeRefs())
            // Every graph path gets an entry, which is empty when the index has no tests for that
            // path.
            val testsByFile = graph.paths.associateWith { p ->
                (context.index().testsIn(p)?.tests ?: emptyList()).map { t -> TestAt(t.name, t.first, t.last) }
            }
            val input = ReachabilityInput(
                graph = graph,
                annotationsBySymbol = annotationsBySymbol,
                routes = routes,
                testsByFile = testsByFile,
                sourceFiles = ProjectDetector.selectPublishable(root, buildFilePaths),
            )
            ReachAnalyzer.analyze(
                graph,
                context.index().callGraph().edges,
                input.annotationsBySymbol,
                EntryStrategy.dedupedEntryPoints(input),
                reachability
            )
        }
    }

    companion object {
        // Cache weight of a computed index.
        private fun weigh(w: ReachIndex): Long = w.sizeEstimate

        /**
         * These names are compared with the last '/'-separated segment of each scanned path.
         */
        private val buildFileNames = setOf("package.json", "build.gradle", "build.gradle.kts", "Cargo.toml")

        // Records paths of build files, then hands every file on to the handler.
        private fun forwardIfBuildFile(
            into: MutableList<String>,
            handler: (String, String) -> Unit
        ): (path: String, content: String) -> Unit = { path, content ->
            if (path.substringAfterLast('/') in buildFileNames) into.add(path)
            handler(path, content)
        }

        private fun scanFiles(
            root: Path,
            buildFilePaths: MutableList<String>,
            handler: (String, String) -> Unit,
        ) {
            SourceTextWalker(root).forEach(forwardIfBuildFile(buildFilePaths, handler))
        }
    }
}
