/*
 * Defines what every tool must provide. Main and the tests pick a tool by comparing its name with
 * a requested name, and the usage text prints each tool's description.
 */
package app.reach

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool an agent calls by [name], with arguments that follow [inputSchema]. */
abstract class AgentTool {
    abstract val name: String
    abstract val title: String
    abstract val description: String
    abstract val inputSchema: JsonObjectSchema

    /** Answers the call; an error the agent should see is thrown as a [ToolErrors.ToolError]. */
    abstract suspend fun execute(input: JsonNode): ToolResult
}
