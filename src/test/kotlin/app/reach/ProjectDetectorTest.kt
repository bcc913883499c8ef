/*
 * Checks that selectPublishable picks folders by their build files. The root with maven-publish,
 * ui's package.json with a name and exports, and the Rust crate with src/lib.rs are expected. The
 * application plugin, a private package, a blank or broken main, and a crate without lib.rs are
 * not. The result comes in sorted order, not map order.
 */
package app.reach

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProjectDetectorTest {
    @Test
    fun `publishable projects by their build files`() {
        val files = mapOf(
            "build.gradle.kts" to "plugins { `maven-publish` }",
            "app/build.gradle" to "plugins { id 'application' }",
            "web/package.json" to """{"private": true, "main": "index.js"}""",
            "ui/package.json" to """{"name": "ui", "exports": {".": "./index.js"}}""",
            "blank/package.json" to """{"main": " "}""",
            "broken/package.json" to """{"main": """,
            "crate/Cargo.toml" to "[package]",
            "crate/src/lib.rs" to "pub fn f() {}",
            "bin/Cargo.toml" to "[package]",
        )
        val root = Folders.write(files)
        assertEquals(listOf("", "crate", "ui"), ProjectDetector.selectPublishable(root, files.keys))
    }
}
