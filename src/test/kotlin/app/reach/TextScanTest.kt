/*
 * Checks SourceTextWalker's filters and ReachabilityIndex's default-export detection, plus the
 * verdict for a symbol whose name is not a plain word.
 */
package app.reach

import app.reach.Rows.row
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.io.path.writeBytes

class TextScanTest {
    @Test
    fun `the walk skips fixed folders, ignored, binary and large files`() {
        // Expected kept: a.kt, both .gitignore files, and sub/kept.log, which sub's !kept.log
        // re-includes. Expected skipped: node_modules and .git; gen/ and top.log by the root
        // rules; and sub/other.log and sub/deeper/more.log by the root *.log, which sub does not
        // undo for them.
        val root = Folders.write(
            mapOf(
                "a.kt" to "fun a() = 1",
                "node_modules/m.js" to "x",
                ".git/config" to "x",
                ".gitignore" to "gen/\n*.log",
                "gen/g.kt" to "x",
                "top.log" to "x",
                "sub/.gitignore" to "!kept.log",
                "sub/kept.log" to "x",
                "sub/other.log" to "x",
                "sub/deeper/more.log" to "x",
            ),
        )
        // A file containing a zero byte is expected to count as binary. large.txt is one byte past
        // 2 MiB and is expected to be skipped for its size.
        root.resolve("binary.dat").writeBytes(byteArrayOf(65, 0, 66))
        root.resolve("large.txt").writeBytes(ByteArray(2 * 1024 * 1024 + 1) { 'a'.code.toByte() })
        val seen = ArrayList<String>()
        SourceTextWalker(root).forEach { path, _ -> seen.add(path) }
        // Paths come back relative to the root, with '/', in this sorted order.
        assertEquals(listOf(".gitignore", "a.kt", "sub/.gitignore", "sub/kept.log"), seen)
    }

    @Test
    fun `default exports share a line with the name in script files, and names that are no plain word`() {
        val page = row("page", "web/a.ts", 1, language = "typescript")
        val later = row("later", "web/a.ts", 3, language = "typescript")
        val kotlin = row("Shown", "K.kt", 1, kind = "class")
        val rows = listOf(page, later, kotlin)
        val graph = SymbolIndex(rows)
        // page shares its line with export default, later sits one line below it, and K.kt is
        // Kotlin, so only page is expected to count as exported.
        val sources = mapOf("web/a.ts" to "export default function page() {}\nexport default\nfunction later() {}", "K.kt" to "export default class Shown")
        val index = ReachabilityIndex.build(graph) { visit -> sources.forEach { (path, text) -> visit(path, text) } }
        assertEquals(listOf(true, false, false), rows.map { index.exported[graph.indexOfId(it.id)!!] })

        val operator = row("+", "K.kt", 5)
        assertEquals(
            "No resolved call reaches it, but its name is not a plain word, so where it is used is not looked for.",
            Rows.analyze(listOf(operator), emptyMap()).getVerdict(operator.id)!!.reason,
        )
    }
}
