package app.reach

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import tools.jackson.databind.json.JsonMapper

/**
 * Detects publishable projects from their build or manifest files.
 *
 * The detection signals used here are restricted to:
 *  - a Gradle build file whose text contains `maven-publish`
 *  - package.json is not private and declares a publishable entry field
 *  - the crate has a Cargo.toml alongside a src/lib.rs
 */
object ProjectDetector {

    /** Returns directories (POSIX-style, "" for repo root) of publishable projects. */
    fun selectPublishable(root: Path, paths: Collection<String>): List<String> =
        paths
            .mapNotNull { path ->
                val fileName = path.substringAfterLast('/')
                // A path without a slash is at the repo root, so "package.json" maps to "" and
                // "web/app/package.json" maps to "web/app".
                val directory = if (path.contains('/')) path.substringBeforeLast('/') else ""
                when (fileName) {
                    "build.gradle.kts", "build.gradle" ->
                        directory.takeIf {
                            "maven-publish" in runCatching { root.resolve(path).readText() }.getOrDefault("")
                        }

                    "package.json" ->
                        directory.takeIf { hasPackageEntry(root.resolve(path)) }

                    "Cargo.toml" ->
                        directory.takeIf { Files.exists(root.resolve(directory).resolve("src/lib.rs")) }

                    else ->
                        null
                }
            }
            .distinct()
            .sorted()

    private val JSON_MAPPER = JsonMapper.builder().build()

    private fun hasPackageEntry(packageFile: Path): Boolean {
        // A missing file or JSON that fails to parse means no entry, never an exception.
        if (!Files.isRegularFile(packageFile)) return false
        val node = runCatching { JSON_MAPPER.readTree(Files.readString(packageFile)) }
            .getOrNull() ?: return false
        // A missing "private" field counts as not private.
        if (node.path("private").asBoolean(false)) return false
        return listOf("main", "module", "exports", "types").any { key ->
            val value = node.get(key)
            when {
                // Any non-string value, such as an "exports" object, counts as an entry, while
                // strings must be non-blank.
                value == null || value.isNull -> false
                !value.isString -> true
                else -> value.asString().isNotBlank()
            }
        }
    }
}
