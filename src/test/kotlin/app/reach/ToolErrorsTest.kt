/*
 * Runs the entry_points and is_reachable tools through Folders.run and compares their text
 * answers. The folder is written anew for each test, since JUnit makes a new instance per test
 * method. It holds 61 functions in src/Many.kt and one in srcgen/Gen.kt, so its 62 entries spill
 * onto a second page. README.md adds a heading that is indexed but is not code.
 */
package app.reach

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The tools' errors and paging, on a published folder of 62 public functions. */
class ToolErrorsTest {
    /**
     * The build file applies maven-publish, and the answers below label every entry as the public
     * API of a published library. srcgen starts with the letters src, so a path filter has to
     * match whole folder names to keep it out.
     */
    private val root = Folders.write(
        mapOf(
            "build.gradle.kts" to "plugins { `maven-publish` }",
            "src/Many.kt" to (1..61).joinToString("\n") { "fun f$it() = $it" },
            "srcgen/Gen.kt" to "fun generated() = 0",
            "README.md" to "# Usage",
        ),
    )

    @Test
    fun `entry_points rejects an unknown kind, pages, and filters by whole folders`() {
        // An unknown kind comes back as an error string, not an exception, with the kind quoted
        // back.
        assertEquals("error: Unknown entry kind \"nope\".", Folders.run(root, "entry_points", """{"kind":"nope"}"""))
        // Page 0 is answered as page 1. Page 2 holds only f61 and generated, so page 1 holds 60
        // entries; with the two header lines, that makes the 62 lines counted.
        val first = Folders.run(root, "entry_points", """{"page":0}""")
        assertTrue(first.contains("62 entry points (62 library); page 1 of 2.\n"), first)
        assertEquals(62, first.lines().size)
        // Page 9, past the end, is answered as the last page, page 2.
        val last = Folders.run(root, "entry_points", """{"page":9}""")
        assertTrue(last.contains("page 2 of 2.\n- [library] f61  src/Many.kt:61"), last)
        assertTrue(last.endsWith("- [library] generated  srcgen/Gen.kt:1  the public API of the library this folder publishes"), last)
        // The filter src leaves out srcgen/Gen.kt, which leaves 61 entries, so page 2 holds f61
        // alone.
        val src = Folders.run(root, "entry_points", """{"path":"src","page":2}""")
        assertTrue(src.endsWith("61 entry points (61 library); page 2 of 2.\n- [library] f61  src/Many.kt:61  the public API of the library this folder publishes"), src)
    }

    @Test
    fun `is_reachable errors`() {
        // With neither argument given, the tool asks for one.
        assertEquals("error: Give `symbol` or `path`.", Folders.run(root, "is_reachable"))
        assertEquals("error: No function or class \"nope\" is in the index.", Folders.run(root, "is_reachable", """{"symbol":"nope"}"""))
        // Usage is the README heading: it is in the index but is not judged.
        assertEquals("error: \"Usage\" is not code reachability judges (markup or data).", Folders.run(root, "is_reachable", """{"symbol":"Usage"}"""))
        // The leading ./ is dropped from the path that the error echoes.
        assertEquals(
            "error: src/None.kt declares nothing reachability judges, or is not in the index.",
            Folders.run(root, "is_reachable", """{"path":"./src/None.kt"}"""),
        )
    }
}
