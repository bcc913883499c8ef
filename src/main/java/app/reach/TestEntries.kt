package app.reach

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint
import com.altatix.reachability.entry.TestAt

/**
 * Every test found in the sources, plus Go's top-level `Test…`, `Benchmark…`, `Example…` and
 * `Fuzz…` functions in `*_test.go` files.
 */
internal class TestEntries : EntryStrategy {
    override fun collectEntryPoints(input: ReachabilityInput): List<EntryPoint> {
        // If no symbol encloses a test's line, fall back to a callable starting within its lines.
        // If there is neither, the test is dropped.
        val fromAnnotations = input.testsByFile.flatMap { (file, tests) ->
            tests.mapNotNull { test ->
                val symbol = input.graph.enclosingIndex(file, test.line)
                    .takeIf { it >= 0 }
                    ?: findEnclosingCallable(input.graph, file, test)
                    ?: return@mapNotNull null
                EntryPoint(input.graph.rows[symbol].id, EntryKind.TEST, "the test ${test.name}")
            }
        }
        // Go tests are found by name and file, with no annotation needed.
        val goTests = input.graph.rows.mapIndexedNotNull { index, row ->
            if (!isGoTest(input.graph, index, row)) return@mapIndexedNotNull null
            EntryPoint(row.id, EntryKind.TEST, "run by go test (${row.name})")
        }
        return fromAnnotations + goTests
    }

    /**
     * The first callable in [file] whose start line lies within the test's lines.
     */
    private fun findEnclosingCallable(graph: SymbolIndex, file: String, test: TestAt): Int? =
        graph.indexesForPath(file).firstOrNull { index ->
            graph.rows[index].let { it.callable && it.startLine in test.line..test.last }
        }

    /**
     * A top-level Go function in a `*_test.go` file whose name starts with one of the prefixes
     * `go test` runs.
     */
    private fun isGoTest(graph: SymbolIndex, index: Int, row: SymbolRow): Boolean {
        // Only top-level functions count. A method named `TestX` is not run by `go test`.
        if (row.language != "go" || !row.callable || row.kind != "function" || graph.parentIndexes[index] >= 0) return false
        if (!row.path.endsWith("_test.go")) return false
        // "TestFoo" and "Test_foo" pass. "Testing" fails on its lowercase letter. A bare "Test"
        // fails, but a bare "Example" passes.
        return testPrefixes.any { prefix ->
            row.name.startsWith(prefix) &&
                (row.name.length > prefix.length || prefix == "Example") &&
                row.name.getOrNull(prefix.length)?.isLowerCase() != true
        }
    }

    private companion object {
        // The letter after the prefix must not be lowercase: `Testing` is not a test.
        val testPrefixes = listOf("Test", "Benchmark", "Example", "Fuzz")
    }
}
