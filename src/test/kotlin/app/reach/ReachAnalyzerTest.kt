/*
 * Runs ReachAnalyzer over a small Kotlin file and one TypeScript default export, with one resolved
 * call from main to Holder.used. It checks each kind of verdict: an entry point, a reached callee
 * with its path, a holder reached through its member, a class that is only named, an override, a
 * default export, and dead code.
 */
package app.reach

import app.reach.Rows.row
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.NamePlace
import com.altatix.reachability.Reach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReachAnalyzerTest {
    @Test
    fun `each kind of verdict`() {
        val main = row("main", "app/Main.kt", 1, 4)
        val holder = row("Holder", "app/Main.kt", 6, 8, kind = "object", signature = "object Holder")
        val used = row("used", "app/Main.kt", 7, kind = "method", owner = "Holder")
        val plugin = row("Plugin", "app/Main.kt", 10, 12, kind = "class", signature = "class Plugin")
        val text = row("toString", "app/Main.kt", 11, kind = "method", signature = "override fun toString()", owner = "Plugin")
        val dead = row("dead", "app/Main.kt", 14)
        val page = row("page", "web/index.ts", 1, language = "typescript", signature = "export default function page()")
        // The rows' lines must match this trimmed text: main on 1..4, Holder on 6..8, Plugin on
        // 10..12, toString on 11 and dead on 14.
        val kotlin = """
            fun main() {
                Holder.used()
                val p = Plugin
            }

            object Holder {
                fun used() = 1
            }

            class Plugin {
                override fun toString() = "p"
            }

            fun dead() = 2
        """.trimIndent()
        val index = Rows.analyze(
            listOf(main, holder, used, plugin, text, dead, page),
            mapOf("app/Main.kt" to kotlin, "web/index.ts" to "export default function page() {}"),
            listOf(main to used),
        )
        // The !! makes a missing verdict fail the test at once.
        val verdict = { row: SymbolRow -> index.getVerdict(row.id)!! }

        assertEquals("An entry point: a main function.", verdict(main).reason)
        assertEquals("Reached from main (a main function) in 1 call.", verdict(used).reason)
        assertEquals(listOf(main.id, used.id), verdict(used).via)
        assertEquals(Reach.REACHED, verdict(holder).reach)
        assertEquals("Holds Holder.used, which is reached from a main function.", verdict(holder).reason)
        assertEquals(Reach.MAYBE, verdict(plugin).reach)
        assertEquals(NamePlace("app/Main.kt", 3), verdict(plugin).named)
        assertEquals(
            "No resolved call reaches it, but overrides a member of its supertype, which is called instead.",
            verdict(text).reason,
        )
        assertEquals("No resolved call reaches it, but its file's default export, which is imported by any name.", verdict(page).reason)
        assertEquals(Reach.NOT_REACHED, verdict(dead).reach)
    }
}
