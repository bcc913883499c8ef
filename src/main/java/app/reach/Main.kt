/*
 * Wires the tools together and runs one from the command line. reachTools builds a single session
 * and loader that both tools share. main picks a tool by its second argument, parses the third as
 * JSON, and prints either the result or the tool's error.
 */
package app.reach

import com.altatix.apidoc.ApiDocManager
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper

/** The tools over [folder], joined to one session and one loader, whose cache the registry keeps. */
fun reachTools(folder: Path, scope: CoroutineScope, registry: CacheRegistry): List<AgentTool> {
    val session = CodeSession(folder)
    // The doc manager is passed as a factory, so it is built only when the loader asks for one.
    val loader = ReachabilityLoader(session, { ApiDocManager(folder) }, scope)
    loader.register(registry)
    return listOf(EntryPointTool(loader), IsReachableTool(session, loader))
}

/** `reach FOLDER TOOL [JSON]`: runs one tool on a folder and prints its answer. */
fun main(args: Array<String>) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val tools = reachTools(Path.of(args.getOrElse(0) { "." }), scope, CacheRegistry())
    val tool = tools.firstOrNull { it.name == args.getOrNull(1) }
    if (tool == null) {
        println("usage: java -jar reach.jar FOLDER TOOL [JSON]")
        tools.forEach { println("  ${it.name}: ${it.description}") }
        // Exit code 2 marks a missing or unknown tool name; a tool's own error exits with 1.
        exitProcess(2)
    }
    val input = JsonMapper.builder().build().readTree(args.getOrElse(2) { "{}" })
    val result = try {
        runBlocking { tool.execute(input) }
    } catch (error: ToolErrors.ToolError) {
        println(error.message)
        error.hint?.let { println("Hint: $it") }
        exitProcess(1)
    } finally {
        // When the tool returns, this runs before the result is printed, so loads still running in
        // the scope are cancelled first.
        scope.cancel()
    }
    println(result.title)
    println(result.output)
    result.nextStep?.let { println("Next: $it") }
}
