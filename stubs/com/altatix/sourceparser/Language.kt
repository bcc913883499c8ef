// Stand-in for the maker's source parser, which can't be had: the languages the stand-in indexer reads.
package com.altatix.sourceparser

enum class Language(val id: String, val code: Boolean) {
    KOTLIN("kotlin", true),
    JAVA("java", true),
    MARKDOWN("markdown", false),
    ;

    companion object {
        /** The language with this id, or null for one the parser does not know. */
        fun fromName(name: String): Language? = entries.firstOrNull { it.id == name }
    }
}
