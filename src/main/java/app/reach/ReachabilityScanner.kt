/*
 * Adds gitignore handling to a directory walk. ScanSession keeps a stack of the folders being
 * walked, each with its parsed rules, and shouldSkip asks them from the innermost folder outward.
 * Every enter must be paired with a leave, so the stack mirrors the walk.
 */
package app.reach

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.ignore.IgnoreNode

/** Reads the `.gitignore` rules of the folders a scan of [root] enters. */
class ReachabilityScanner(val root: Path) {
    /** The rules of [dir]'s own `.gitignore`; null when it has none or it can't be read. */
    fun ignoreRules(dir: Path): IgnoreNode? {
        val file = dir.resolve(".gitignore")
        if (!Files.isRegularFile(file)) return null
        // A read or parse failure yields null, so that folder adds no rules.
        return runCatching { IgnoreNode().apply { Files.newInputStream(file).use { parse(it) } } }.getOrNull()
    }

    /** One walk: the rules of every folder it is inside, the innermost one that matches deciding. */
    class ScanSession(private val scanner: ReachabilityScanner) {
        private val folders = ArrayList<Pair<Path, IgnoreNode?>>()

        fun enter(dir: Path) {
            folders.add(dir to scanner.ignoreRules(dir))
        }

        fun leave() {
            folders.removeAt(folders.lastIndex)
        }

        fun shouldSkip(entry: Path, isDirectory: Boolean): Boolean {
            // checkIgnored gives null when no rule matches, and the search then moves outward.
            // With the root rule *.log and the sub rule !kept.log, sub/kept.log stops at sub with
            // false. sub/other.log falls through to the root and is skipped. Paths are made
            // relative to the folder owning the rules, with forward slashes.
            for ((dir, rules) in folders.asReversed()) {
                val ignored = rules?.checkIgnored(dir.relativize(entry).toString().replace('\\', '/'), isDirectory)
                if (ignored != null) return ignored
            }
            return false
        }
    }
}
