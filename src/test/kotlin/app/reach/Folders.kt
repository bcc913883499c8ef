/*
 * Test helpers that build a project on disk and run a tool on it through reachTools, the same
 * wiring main uses. write and program lay files down in a fresh temporary directory. run returns
 * text a test can compare, turning a ToolError into a line instead of an exception.
 */
package app.reach

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper

/** Writes a temporary folder of files and runs the tools on it as the start does. */
object Folders {
    fun write(files: Map<String, String>): Path {
        val root = Files.createTempDirectory("reach")
        // Each text is trimIndent-ed and its parent folders are created, so nested paths and
        // indented raw strings can be given directly.
        for ((path, text) in files) root.resolve(path).apply { parent.createDirectories() }.writeText(text.trimIndent())
        return root
    }

    /** The tool's title and output, or the thrown error's message. */
    fun run(root: Path, tool: String, json: String = "{}"): String = runBlocking {
        // Each call gets a fresh scope and registry, so no cache is shared between runs; first
        // throws if no tool has that name.
        val found = reachTools(root, CoroutineScope(SupervisorJob()), CacheRegistry()).first { it.name == tool }
        try {
            // Title and output are joined by a newline; a ToolError becomes "error: " plus its
            // message, with its hint dropped.
            found.execute(JsonMapper.builder().build().readTree(json)).let { "${it.title}\n${it.output}" }
        } catch (error: ToolErrors.ToolError) {
            "error: ${error.message}"
        }
    }

    /** A small program: a main, a test, a route, an annotated class, a library and code nothing reaches. */
    val program: Path by lazy {
        // Written once on first use and shared by every test that reads it. Dead.inner and
        // deadHelper are called only from Dead, the lib build file applies maven-publish, and
        // Lib.kt pairs a public api with a private hidden.
        write(
            mapOf(
                "app/Main.kt" to """
                    fun main() {
                        Service().run()
                        routes()
                    }

                    class Service {
                        fun run() = helper()

                        private fun helper() = 1
                    }

                    fun routes() {
                        get("/items") { }
                    }

                    @Component
                    class Scheduled

                    class Dead {
                        fun inner() = deadHelper()
                    }

                    fun deadHelper() = 2
                """,
                "app/ServiceTest.kt" to """
                    class ServiceTest {
                        @Test
                        fun runs() {
                            Service().run()
                        }
                    }
                """,
                "lib/build.gradle.kts" to "plugins { `maven-publish` }",
                "lib/src/Lib.kt" to """
                    fun api() = 1

                    private fun hidden() = 2
                """,
            ),
        )
    }
}
