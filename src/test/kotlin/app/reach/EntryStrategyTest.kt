/*
 * Checks each entry-point strategy against hand-built symbol rows: which main functions, tests,
 * annotated symbols, routes and library symbols count as entry points. It also checks that
 * dedupedEntryPoints keeps one entry per id. Results are compared as qualified names or EntryPoint
 * values, and the expected lists follow the order in which the rows were given.
 */
package app.reach

import app.reach.Rows.row
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint
import com.altatix.reachability.entry.RouteAt
import com.altatix.reachability.entry.TestAt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EntryStrategyTest {
    /**
     * Maps each point to the qualified name of the row with its id; first throws if a point's id
     * matches no given row.
     */
    private fun names(points: List<EntryPoint>, rows: List<SymbolRow>): List<String> =
        points.map { point -> rows.first { it.id == point.id }.qualified }

    @Test
    fun `main in each form it takes`() {
        val kotlinType = row("Tool", "A.kt", 10, 30, kind = "class", signature = "class Tool")
        val kotlinObject = row("App", "B.kt", 1, 9, kind = "object", signature = "object App")
        val javaType = row("Cli", "Cli.java", 1, 20, kind = "class", language = "java", signature = "public class Cli")
        val csharpType = row("Program", "P.cs", 1, 9, kind = "class", language = "csharp", signature = "class Program")
        // The expected entries are: top-level main, App.main in an object, Java's static
        // main(String[]), C#'s static Main, and the JvmStatic Tool.main. Not expected are: the
        // plain method in a class, the class named main, the capitalised Kotlin Main, and Java's
        // instance main().
        val rows = listOf(
            row("main", "A.kt", 1),
            kotlinType,
            row("main", "A.kt", 11, kind = "method", owner = "Tool"),
            row("main", "A.kt", 12, kind = "class", signature = "class main"),
            row("Main", "A.kt", 40),
            kotlinObject,
            row("main", "B.kt", 2, kind = "method", owner = "App"),
            javaType,
            row("main", "Cli.java", 2, kind = "method", language = "java", signature = "public static void main(String[] args)", owner = "Cli"),
            row("main", "Cli.java", 5, kind = "method", language = "java", signature = "public void main()", owner = "Cli"),
            csharpType,
            row("Main", "P.cs", 2, kind = "method", language = "csharp", signature = "static void Main()", owner = "Program"),
        )
        // Declared apart so the annotations map can key on it. It must still be among the input
        // rows, since Rows.input resolves each annotated row by id with !!. Being appended last,
        // it also comes last in the expected list.
        val jvmStatic = row("main", "A.kt", 13, kind = "method", owner = "Tool")
        val input = Rows.input(rows + jvmStatic, annotations = mapOf(jvmStatic to listOf("JvmStatic")))
        assertEquals(
            listOf("main", "App.main", "Cli.main", "Program.Main", "Tool.main"),
            names(MainEntries().collectEntryPoints(input), rows + jvmStatic),
        )
    }

    @Test
    fun `tests from the index and by Go's names`() {
        val kotlin = listOf(
            row("Suite", "T.kt", 1, 30, kind = "class"),
            row("first", "T.kt", 3, 5, kind = "method", owner = "Suite"),
            row("later", "T.kt", 41, 45),
        )
        // Line 3 sits in `first`; no row holds line 40, but `later` starts within 40..42; nothing is near 50.
        val tests = mapOf("T.kt" to listOf(TestAt("first", 3, 5), TestAt("later", 40, 42), TestAt("lost", 50, 51)))
        // These are rows 1 to 7 of x_test.go, one per name. Of them, Testing and the bare Test are
        // expected to be left out, while the bare Example is kept.
        val go = listOf("TestFoo", "Test_foo", "Testing", "Test", "Example", "BenchmarkX", "FuzzY").mapIndexed { at, name ->
            row(name, "x_test.go", at + 1, language = "go", signature = "func $name()")
        } + row("T", "x_test.go", 50, 60, kind = "class", language = "go") +
            row("TestM", "x_test.go", 51, kind = "method", language = "go", owner = "T") +
            row("TestBar", "x.go", 1, language = "go")
        // The type T, its method TestM, and TestBar in x.go (which is not a _test file) are all
        // expected to be left out.
        val rows = kotlin + go
        assertEquals(
            listOf("Suite.first", "later", "TestFoo", "Test_foo", "Example", "BenchmarkX", "FuzzY"),
            names(TestEntries().collectEntryPoints(Rows.input(rows, tests = tests)), rows),
        )
    }

    @Test
    fun `annotations, routes, and the first strategy winning a shared id`() {
        val quiet = row("quiet", "A.kt", 1)
        val overridden = row("overridden", "A.kt", 2)
        val bean = row("bean", "A.kt", 3)
        val setUp = row("setUp", "A.kt", 4)
        val main = row("main", "A.kt", 5)
        val handler = row("handler", "A.kt", 10, 20)
        val rows = listOf(quiet, overridden, bean, setUp, main, handler)
        val input = Rows.input(
            rows,
            annotations = mapOf(
                quiet to listOf("Suppress", "Deprecated"),
                overridden to listOf("Override"),
                bean to listOf("Component", "Lazy"),
                setUp to listOf("Inject", "BeforeEach"),
                main to listOf("Component"),
            ),
            routes = listOf(RouteAt("A.kt", 12, "GET /items"), RouteAt("A.kt", 30, "GET /lost")),
        )
        // Sorted by id so the check does not depend on output order. The ids start with "A.kt:3",
        // "A.kt:4" and "A.kt:5", giving bean, setUp, main.
        assertEquals(
            listOf(
                EntryPoint(bean.id, EntryKind.FRAMEWORK, "annotated @Component: a framework calls it"),
                EntryPoint(setUp.id, EntryKind.TEST, "a test (@BeforeEach)"),
                EntryPoint(main.id, EntryKind.FRAMEWORK, "annotated @Component: a framework calls it"),
            ),
            AnnotationEntryStrategy().collectEntryPoints(input).sortedBy { it.id },
        )
        assertEquals(listOf(EntryPoint(handler.id, EntryKind.ROUTE, "handles GET /items")), RouteEntries().collectEntryPoints(input))
        // main is both a main function and @Component, yet appears once, as MAIN, because the
        // first strategy to claim an id keeps it. The kinds come out as main, then route, then the
        // annotated ones.
        assertEquals(
            listOf(EntryKind.MAIN, EntryKind.ROUTE, EntryKind.FRAMEWORK, EntryKind.TEST),
            EntryStrategy.dedupedEntryPoints(input).map { it.kind },
        )
    }

    @Test
    fun `library entries are the public API under a published folder`() {
        val privateType = row("Hidden", "lib/A.kt", 20, 30, kind = "class", signature = "private class Hidden")
        // Expected in: the public Kotlin api, the exported TypeScript function, the capitalised Go
        // function, and both Rust pub and pub(crate). Expected out: private and internal Kotlin, a
        // leading underscore, a private class and its member, unexported TypeScript, lowercase Go,
        // plain Rust fn, anything under lib/test, the ShopTest class, and libx, which only shares
        // lib's prefix.
        val rows = listOf(
            row("api", "lib/A.kt", 1),
            row("secret", "lib/A.kt", 2, signature = "private fun secret()"),
            row("modular", "lib/A.kt", 3, signature = "internal fun modular()"),
            row("_quiet", "lib/A.kt", 4),
            privateType,
            row("member", "lib/A.kt", 21, kind = "method", owner = "Hidden"),
            row("exported", "lib/b.ts", 1, language = "typescript", signature = "export function exported()"),
            row("local", "lib/b.ts", 2, language = "typescript", signature = "function local()"),
            row("Exported", "lib/c.go", 1, language = "go", signature = "func Exported()"),
            row("lower", "lib/c.go", 2, language = "go", signature = "func lower()"),
            row("open", "lib/d.rs", 1, language = "rust", signature = "pub fn open()"),
            row("crate", "lib/d.rs", 2, language = "rust", signature = "pub(crate) fn crate()"),
            row("closed", "lib/d.rs", 3, language = "rust", signature = "fn closed()"),
            row("checked", "lib/test/E.kt", 1),
            row("ShopTest", "lib/ShopTest.kt", 1, kind = "class"),
            row("elsewhere", "libx/F.kt", 1),
        )
        val points = LibraryEntries().collectEntryPoints(Rows.input(rows, sourceFolders = listOf("lib")))
        assertEquals(listOf("api", "exported", "Exported", "open", "crate"), names(points, rows))
        assertEquals("the public API of the library lib", points.first().why)
        // With no source folders given, nothing counts as a library entry.
        assertEquals(emptyList<EntryPoint>(), LibraryEntries().collectEntryPoints(Rows.input(rows)))
    }
}
