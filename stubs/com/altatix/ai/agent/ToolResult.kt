// Stand-in for the maker's agent host type, which can't be had: what a tool answers.
package com.altatix.ai.agent

data class ToolResult(val output: String, val title: String, val nextStep: String? = null)
