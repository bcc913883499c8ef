/*
 * Builds the two outcomes a tool can give: ToolResult values it returns and ToolError exceptions
 * it throws. Main and the tests catch these errors and print the message, Main adding the hint
 * when there is one.
 */
package app.reach

import com.altatix.ai.agent.ToolResult

/** How a tool answers: a result, or an error that it throws. */
object ToolErrors {
    /** An error the agent can mend: [hint] says how. */
    class ToolError(message: String, val hint: String?) : RuntimeException(message)

    fun error(message: String, hint: String): ToolError = ToolError(message, hint)

    /** An error with no way around it. */
    fun failure(message: String): ToolError = ToolError(message, null)

    fun result(body: String, summary: String, hint: String? = null): ToolResult = ToolResult(body, summary, hint)
}
