// Stand-in for the maker's API-doc manager, which can't be had. It finds the HTTP routes that the
// folder's Kotlin and Java sources register by calls such as `get("/path")` or `post("/path")`; it
// reads no framework's annotations and links no route to a handler.
package com.altatix.apidoc

import com.altatix.codeindexer.CodeIndex
import java.nio.file.Path
import kotlin.io.path.readLines

class ApiDocManager(private val root: Path) {
    fun loadEndpoints(): Endpoints? = Endpoints(
        CodeIndex.sourceFiles(root).filterKeys { it.endsWith(".kt") || it.endsWith(".java") }.flatMap { (path, file) ->
            file.readLines().flatMapIndexed { at, text ->
                REGISTRATION.findAll(text).map { Route(it.groupValues[1].uppercase(), it.groupValues[2], path, at + 1, null) }.toList()
            }
        },
    )

    data class Endpoints(val routes: List<Route>)

    /** A registered route; [handler] is where its handler is declared, when that is known. */
    data class Route(val method: String, val path: String, val file: String?, val line: Int, val handler: Handler?)

    data class Handler(val file: String, val startLine: Int)

    private companion object {
        val REGISTRATION = Regex("""\b(get|post|put|delete|patch)\s*\(\s*"(/[^"]*)"""")
    }
}
