package app.reach

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each job of the two tools, on a small program, joined as the start joins them. */
class ToolsTest {
    private val root = Folders.program

    @Test
    fun `entry_points lists every kind and filters by kind and path`() {
        val all = Folders.run(root, "entry_points")
        // The summary tallies five kinds with one entry each, in this order.
        assertTrue(all.contains("5 entry points (1 main, 1 test, 1 route, 1 framework, 1 library)"), all)
        assertTrue(all.contains("- [route] routes  app/Main.kt:12  handles GET /items"), all)
        assertTrue(all.contains("- [framework] Scheduled  app/Main.kt:17  annotated @Component"), all)
        assertTrue(all.contains("- [library] api  lib/src/Lib.kt:1"), all)
        // With a kind filter, the answer opens with the count, then the paged summary, then one
        // line per entry.
        assertEquals("1 entry points\n1 entry points (1 test); page 1 of 1.\n- [test] ServiceTest.runs  app/ServiceTest.kt:3  the test runs",
            Folders.run(root, "entry_points", """{"kind":"test"}"""))
        // ./lib/ is read as the lib folder, so it matches lib/src/Lib.kt.
        assertTrue(Folders.run(root, "entry_points", """{"path":"./lib/"}""").contains("1 entry points (1 library)"))
    }

    @Test
    fun `is_reachable with a symbol answers reached with the chain from the entry point`() {
        // "In 2 calls" counts the steps main to Service.run and Service.run to Service.helper. The
        // chain therefore lists three frames, each with its start line, and the first line of the
        // answer uses the short name helper.
        assertEquals(
            """
                helper: reached
                Service.helper (method, app/Main.kt:9-9): reached. Reached from main (a main function) in 2 calls.
                Chain from the entry point:
                  main  app/Main.kt:1
                  Service.run  app/Main.kt:7
                  Service.helper  app/Main.kt:9
            """.trimIndent(),
            Folders.run(root, "is_reachable", """{"symbol":"Service.helper"}"""),
        )
    }

    @Test
    fun `is_reachable with a path tallies every declaration of the file`() {
        val answer = Folders.run(root, "is_reachable", """{"path":"app/Main.kt"}""")
        // app/Main.kt has nine declarations: six are reached from the entry points, none are
        // uncertain, and three are not reached.
        assertTrue(answer.startsWith("app/Main.kt: 6 reached, 0 maybe reached, 3 not reached\n"), answer)
        assertTrue(answer.contains("- Dead.inner :20 not reached."), answer)
    }

    @Test
    fun `unreachedTopLevel lists the outermost code nothing reaches`() = runBlocking {
        val session = CodeSession(root)
        // loadReachability must give an index here, or !! fails the test. With a SupervisorJob,
        // one failing child coroutine does not cancel the others in the scope.
        val index = ReachabilityLoader(session, { null }, CoroutineScope(SupervisorJob())).loadReachability()!!
        // Only outermost unreached declarations appear: Dead.inner, which sits inside Dead, is not
        // listed on its own.
        assertEquals(listOf("Dead", "deadHelper", "hidden"), index.unreachedTopLevel().map { it.symbol.qualified })
    }
}
