// Stand-in for the maker's code indexer, which can't be had. It indexes a folder's Kotlin, Java and
// Markdown files on first use, from the files themselves: declarations are found line by line, with
// comments and string contents blanked, and a block ends at the brace that closes it. It does not
// parse the languages: it resolves no types or overloads, finds one declaration a line at most, and
// links a call only by a unique name written before `(`.
package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TestCase
import com.altatix.codeindexer.model.TestList
import com.altatix.codeindexer.model.TypeRefRow
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.readText

class CodeIndex(private val root: Path?) {
    private val files: Map<String, Path> by lazy { if (root == null) emptyMap() else sourceFiles(root) }
    private val parsed: Map<String, ParsedFile> by lazy { files.mapValues { (path, file) -> parse(path, file.readText()) } }

    /** A fingerprint of the indexed files (paths, sizes, modification times); null without a folder. */
    val snapshot: String? by lazy {
        root ?: return@lazy null
        val listing = files.entries.joinToString("\n") { (path, file) ->
            "$path ${Files.size(file)} ${Files.getLastModifiedTime(file).toMillis()}"
        }
        MessageDigest.getInstance("SHA-256").digest(listing.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun symbols(): List<SymbolRow> = parsed.values.flatMap { it.symbols }

    fun typeRefs(): List<TypeRefRow> = parsed.values.flatMap { it.refs }

    /** The file's functions that carry `@Test`; null when there are none. */
    fun testsIn(path: String): TestList? {
        val file = parsed[path] ?: return null
        val tests = file.refs.filter { it.name.substringAfterLast('.') == "Test" }.mapNotNull { ref ->
            file.symbols.firstOrNull { it.callable && it.startLine in ref.line..ref.line + ANNOTATION_REACH }
        }.distinct().map { TestCase(it.name, it.startLine, it.endLine) }
        return TestList(tests).takeIf { tests.isNotEmpty() }
    }

    fun callGraph(): CallGraph = CallGraph(callEdges())

    class CallGraph(val edges: List<FlowEdge>)

    /** A call edge for each `name(` inside a callable, when exactly one declaration bears that name. */
    private fun callEdges(): List<FlowEdge> {
        val code = parsed.values.filter { it.masked != null }
        val byName = code.flatMap { it.symbols }.groupBy { it.name }
        return code.flatMap { file ->
            val callables = file.symbols.filter { it.callable }
            file.masked!!.flatMapIndexed { at, text ->
                val line = at + 1
                val caller = callables.filter { line in it.startLine..it.endLine }
                    .maxWithOrNull(compareBy({ it.startLine }, { -it.endLine })) ?: return@flatMapIndexed emptyList()
                CALL.findAll(text).mapNotNull { match ->
                    val name = match.groupValues[1]
                    if (file.symbols.any { it.startLine == line && it.name == name }) return@mapNotNull null
                    byName[name]?.singleOrNull()?.let { FlowEdge("call", caller.id, it.id) }
                }.toList()
            }
        }.distinct()
    }

    private class ParsedFile(val symbols: List<SymbolRow>, val refs: List<TypeRefRow>, val masked: List<String>?)

    private class Open(val row: SymbolRow, val bodyLine: Int)

    private fun parse(path: String, text: String): ParsedFile {
        val language = when (path.substringAfterLast('.')) {
            "kt" -> "kotlin"
            "java" -> "java"
            else -> return ParsedFile(headings(path, text.lines()), emptyList(), null)
        }
        val lines = Masker(text).masked().lines()
        val rows = ArrayList<SymbolRow>()
        val open = ArrayList<Open>()
        for ((at, code) in lines.withIndex()) {
            val line = at + 1
            while (open.isNotEmpty() && open.last().row.endLine < line) open.removeAt(open.lastIndex)
            val owner = open.lastOrNull()
            val found = (if (language == "kotlin") kotlinDeclaration(code) else javaDeclaration(code, owner, line))
                ?: continue
            val (name, kind) = found
            val end = Extent(lines, language).measure(at)
            val row = SymbolRow(
                id = "$path:$line:$name",
                name = name,
                qualified = owner?.let { "${it.row.qualified}.$name" } ?: name,
                kind = if (kind == "function" && owner?.row?.kind in TYPE_KINDS) "method" else kind,
                language = language,
                path = path,
                startLine = line,
                endLine = end.endLine,
                signature = end.signature,
                callable = kind in setOf("function", "method", "constructor"),
                owner = owner?.row?.qualified ?: "",
            )
            rows.add(row)
            open.add(Open(row, end.bodyLine))
        }
        val refs = lines.flatMapIndexed { at, code ->
            ANNOTATION.findAll(code).map { it.groupValues[1] }.filter { it != "interface" }
                .map { TypeRefRow(path, at + 1, it) }.toList()
        }
        return ParsedFile(rows, refs, lines)
    }

    /** The name and kind of a Kotlin `fun`, `class`, `interface` or `object` declared on this line. */
    private fun kotlinDeclaration(text: String): Pair<String, String>? {
        val match = KOTLIN_DECLARATION.find(text) ?: return null
        val rest = text.substring(match.range.last + 1)
        return when (val keyword = match.groupValues[2]) {
            "fun" -> rest.takeIf { '(' in it }?.let { NAME_AT_END.find(it.substringBefore('('))?.groupValues?.get(1) }
                ?.let { it.trim('`') to "function" }
            "object" -> (NAME_AT_START.find(rest)?.groupValues?.get(1)
                ?: "Companion".takeIf { "companion" in match.groupValues[1].split(' ') })?.let { it to "object" }
            else -> NAME_AT_START.find(rest)?.groupValues?.get(1)
                ?.let { it to if (keyword == "class") "class" else "interface" }
        }
    }

    /** A Java type anywhere, or a method or constructor directly inside a type's body. */
    private fun javaDeclaration(text: String, owner: Open?, line: Int): Pair<String, String>? {
        JAVA_TYPE.find(text)?.let { return it.groupValues[3] to if (it.groupValues[2] == "interface") "interface" else "class" }
        if (owner == null || owner.row.callable || owner.bodyLine >= line) return null
        val match = JAVA_METHOD.find(text) ?: return null
        val name = match.groupValues[3]
        return when {
            match.groupValues[2].isNotEmpty() -> name to "method"
            name == owner.row.name -> name to "constructor"
            else -> null
        }
    }

    /** Markdown `#` headings outside fenced code. */
    private fun headings(path: String, lines: List<String>): List<SymbolRow> {
        var fenced = false
        return lines.mapIndexedNotNull { at, text ->
            if (text.trimStart().startsWith("```")) fenced = !fenced
            val title = HEADING.find(text)?.groupValues?.get(1)?.takeIf { !fenced } ?: return@mapIndexedNotNull null
            SymbolRow("$path:${at + 1}:$title", title, title, "heading", "markdown", path, at + 1, at + 1, text.trim(), false, "")
        }
    }

    /** Where a declaration that starts on a line ends, its text up to its body, and its body's first line. */
    private class Extent(private val lines: List<String>, private val language: String) {
        class Measure(val endLine: Int, val signature: String, val bodyLine: Int)

        fun measure(start: Int): Measure {
            val signature = StringBuilder()
            var depth = 0
            var at = start
            while (at < lines.size) {
                val text = lines[at]
                for ((col, c) in text.withIndex()) {
                    when {
                        c == '(' || c == '[' -> depth++
                        c == ')' || c == ']' -> depth--
                        depth > 0 -> {}
                        c == '{' -> return Measure(closingLine(at, col), clean(signature), at + 1)
                        c == ';' -> return Measure(at + 1, clean(signature), Int.MAX_VALUE)
                        c == '=' && language == "kotlin" && isAssignment(text, col) ->
                            return Measure(expressionEnd(at, col + 1), clean(signature), Int.MAX_VALUE)
                    }
                    signature.append(c)
                }
                signature.append(' ')
                val trimmed = text.trimEnd()
                val goesOn = depth > 0 || language == "java" || trimmed.endsWith(",") || trimmed.endsWith(":")
                if (!goesOn) break
                at++
            }
            return Measure(minOf(at, lines.size - 1) + 1, clean(signature), Int.MAX_VALUE)
        }

        private fun clean(signature: StringBuilder) = signature.toString().trim().replace(SPACES, " ")

        private fun isAssignment(text: String, col: Int): Boolean =
            text.getOrNull(col + 1) != '=' && text.getOrNull(col + 1) != '>' && text.getOrNull(col - 1) !in setOf('=', '!', '<', '>')

        /** The line of the brace that closes the one at [line], [col]. */
        private fun closingLine(line: Int, col: Int): Int {
            var depth = 0
            for (at in line until lines.size) {
                for (c in lines[at].substring(if (at == line) col else 0)) {
                    if (c == '{') depth++
                    if (c == '}' && --depth == 0) return at + 1
                }
            }
            return lines.size
        }

        /** The last line of an expression body: where its brackets close at a line's end. */
        private fun expressionEnd(line: Int, col: Int): Int {
            var depth = 0
            var seen = false
            for (at in line until lines.size) {
                val text = lines[at].substring(if (at == line) col else 0)
                for (c in text) {
                    if (c in "([{") depth++
                    if (c in ")]}") depth--
                }
                seen = seen || text.isNotBlank()
                if (seen && depth <= 0) return at + 1
            }
            return lines.size
        }
    }

    /** The text with comments and the contents of string and char literals blanked; lines stay where they are. */
    private class Masker(private val text: String) {
        private val out = StringBuilder(text)

        fun masked(): String {
            code(0, false)
            return out.toString()
        }

        private fun blank(from: Int, to: Int) {
            for (k in from until minOf(to, text.length)) if (text[k] != '\n') out.setCharAt(k, ' ')
        }

        /** Reads code from [start]; inside a string template it stops after the brace that closes it. */
        private fun code(start: Int, inTemplate: Boolean): Int {
            var i = start
            var depth = 0
            while (i < text.length) {
                val c = text[i]
                i = when {
                    text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it }.also { blank(i, it) }
                    text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }.also { blank(i, it) }
                    text.startsWith("\"\"\"", i) -> string(i + 3, "\"\"\"")
                    c == '"' -> string(i + 1, "\"")
                    c == '\'' -> char(i)
                    c == '{' -> { depth++; i + 1 }
                    c == '}' && inTemplate && depth == 0 -> return i + 1
                    c == '}' -> { depth--; i + 1 }
                    else -> i + 1
                }
            }
            return i
        }

        /** Blanks a string's text up to its closing [quote]; code inside `${…}` is read as code. */
        private fun string(start: Int, quote: String): Int {
            var i = start
            while (i < text.length) {
                when {
                    text.startsWith(quote, i) -> return i + quote.length
                    quote.length == 1 && text[i] == '\n' -> return i
                    quote.length == 1 && text[i] == '\\' -> blank(i, i + 2).also { i += 2 }
                    text.startsWith("\${", i) -> i = code(i + 2, true)
                    else -> blank(i, i + 1).also { i++ }
                }
            }
            return i
        }

        private fun char(start: Int): Int {
            val end = text.indexOf('\'', start + if (text.getOrNull(start + 1) == '\\') 3 else 2)
            if (end < 0 || end - start > 8) return start + 1
            blank(start + 1, end)
            return end + 1
        }
    }

    companion object {
        private const val ANNOTATION_REACH = 5
        private val TYPE_KINDS = setOf("class", "interface", "object")
        private val SKIPPED_FOLDERS = setOf("build", "target", "out", "node_modules")
        private val EXTENSIONS = setOf("kt", "java", "md")
        private val SPACES = Regex("""\s+""")
        private val KOTLIN_DECLARATION =
            Regex("""^\s*((?:@[\w.:]+(?:\([^)]*\))?\s+)*(?:[a-z]+\s+)*?)(fun\s+interface|fun|class|interface|object)\b""")
        private val JAVA_TYPE = Regex("""^\s*((?:@[\w.]+(?:\([^)]*\))?\s+|[a-z-]+\s+)*)(class|interface|enum|record)\s+(\w+)""")
        private val JAVA_METHOD = Regex(
            """^\s*(?:(?:@[\w.]+(?:\([^)]*\))?|public|protected|private|static|final|abstract|synchronized|native|default|strictfp)\s+)*""" +
                """(?:<[^>]*>\s+)?(([\w.$]+(?:<.*>)?(?:\[])*)\s+)?(\w+)\s*\(""",
        )
        private val NAME_AT_START = Regex("""^\s*(`[^`]+`|\w+)""")
        private val NAME_AT_END = Regex("""(`[^`]+`|\w+)\s*$""")
        private val ANNOTATION = Regex("""(?<![\w@])@(?:\w+:)?([A-Za-z_][\w.]*)""")
        private val CALL = Regex("""(?<![\w@])([A-Za-z_]\w*)\s*\(""")
        private val HEADING = Regex("""^#{1,6}\s+(.+?)\s*#*\s*$""")

        /** The folder's Kotlin, Java and Markdown files by their path from [root]; hidden folders and build output are skipped. */
        fun sourceFiles(root: Path): Map<String, Path> = Files.walk(root).use { stream ->
            stream.filter { file ->
                Files.isRegularFile(file) && file.extension in EXTENSIONS &&
                    root.relativize(file).parent?.none { it.name.startsWith(".") || it.name in SKIPPED_FOLDERS } != false
            }.sorted().toList()
        }.associateBy { root.relativize(it).toString().replace('\\', '/') }
    }
}
