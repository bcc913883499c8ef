/*
 * Turns each symbol's annotation names into at most one entry point. Names that do not make a
 * symbol reachable are dropped first. A remaining test or test-lifecycle name yields a TEST entry,
 * and any other remaining name yields a FRAMEWORK entry. Symbols are identified by their row index
 * in the input's symbol graph, and the two name sets in the companion decide every case.
 */
package app.reach

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint

/** Symbols carrying annotations that make them entry points. */
internal class AnnotationEntryStrategy : EntryStrategy {
    /**
     * Keys of annotationsBySymbol are used directly as indexes into graph.rows, so every key must
     * be a valid row index. Output order follows the map's iteration order.
     */
    override fun collectEntryPoints(input: ReachabilityInput): List<EntryPoint> = buildList {
        for ((index, names) in input.annotationsBySymbol) {
            // Matching is exact and case-sensitive on the bare name. "Override" is dropped here in
            // addition to the IGNORED set, which lists only lowercase "override". For example,
            // ["Suppress", "GetMapping"] leaves ["GetMapping"].
            val annotationNames = names
                .filter { it !in IGNORED && it != "Override" }
            // A symbol with no names, or with only ignored names, yields no entry point.
            if (annotationNames.isEmpty()) continue
            // A test name wins wherever it appears in the list, so ["DisplayName", "Test"] gives
            // TEST with reason "a test (@Test)". Among several test names, the first in the list
            // is reported.
            val testAnnotation = annotationNames
                .firstOrNull { it in TEST_ANNOTATIONS }
            if (testAnnotation != null) {
                add(
                    EntryPoint(
                        input.graph.rows[index].id,
                        EntryKind.TEST,
                        "a test (@$testAnnotation)",
                    )
                )
            } else {
                // With no test name, the first remaining name goes into the reason, e.g.
                // "annotated @GetMapping: a framework calls it".
                add(
                    EntryPoint(
                        input.graph.rows[index].id,
                        EntryKind.FRAMEWORK,
                        "annotated @${annotationNames.first()}: a framework calls it",
                    )
                )
            }
        }
    }

    /**
     * Both sets hold bare names without '@' or a package prefix, and they mix JVM annotations with
     * Python decorator names.
     */
    private companion object {
        // Annotations that do not make a symbol an entry point.
        val IGNORED = setOf(
            "Suppress",
            "SuppressWarnings",
            "SuppressLint",
            "Deprecated",
            "JvmStatic",
            "JvmOverloads",
            "JvmName",
            "JvmField",
            "JvmInline",
            "JvmSuppressWildcards",
            "JvmWildcard",
            "Throws",
            "Synchronized",
            "Volatile",
            "Transient",
            "OptIn",
            "RequiresOptIn",
            "Composable",
            "Contract",
            "PublishedApi",
            "Nullable",
            "NonNull",
            "NotNull",
            "Nonnull",
            "CheckReturnValue",
            "CanIgnoreReturnValue",
            "VisibleForTesting",
            "Target",
            "Retention",
            "MustBeDocumented",
            "Repeatable",
            "SafeVarargs",
            "FunctionalInterface",
            "Immutable",
            "Stable",
            "ReadOnlyComposable",
            "DslMarker",
            "BuilderInference",
            "OverloadResolutionByLambdaReturnType",
            "UnsafeVariance",
            "Language",
            "Serializable",
            "staticmethod",
            "classmethod",
            "property",
            "abstractmethod",
            "cached_property",
            "lru_cache",
            "cache",
            "wraps",
            "final",
            "override",
            "dataclass",
            "total_ordering",
            "overload",
            "deprecated",
            "Documented",
            "Inherited",
            "GuardedBy",
            "ThreadSafe",
            "Experimental",
            "ExperimentalStdlibApi",
            "ExperimentalCoroutinesApi",
            "DelicateCoroutinesApi",
            "FlowPreview",
            "InternalCoroutinesApi",
        )
        // Annotations that mark a test or a test lifecycle hook.
        val TEST_ANNOTATIONS = setOf(
            "Test",
            "ParameterizedTest",
            "RepeatedTest",
            "TestFactory",
            "TestTemplate",
            "BeforeEach",
            "AfterEach",
            "BeforeAll",
            "AfterAll",
            "Before",
            "After",
            "BeforeClass",
            "AfterClass",
            "BeforeTest",
            "AfterTest",
            "fixture",
        )
    }
}
