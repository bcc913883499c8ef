/*
 * Walks the directory tree under a root path and passes each readable text file to a callback as
 * its root-relative path and its UTF-8 content. forEach starts one ScanSession per call and
 * recurses through walkDirectory. walkDirectory calls session.enter for each directory and
 * session.leave on the way out, and asks session.shouldSkip about each entry after the fixed name
 * filter. Entries are visited in name order and symbolic links are never followed. Files over the
 * size limit, or with a zero byte near the start, are passed over, and thread interruption ends
 * the walk with an exception.
 */
package app.reach

import java.io.InterruptedIOException
import java.nio.channels.ClosedByInterruptException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.text.Charsets

class SourceTextWalker(
    private val root: Path,
) : KeyValueConsumer {
    override fun forEach(visit: (String, String) -> Unit) {
        // A fresh scanner and session are built on every call, so each forEach walk starts from a
        // new session.
        walkDirectory(ReachabilityScanner.ScanSession(ReachabilityScanner(root)), visit, this, root)
    }

    private companion object {
        /**
         * Matched only against the bare name of a directory; a regular file with one of these
         * names is still read.
         */
        private val skippedDirectories =
            setOf(
                ".git",
                ".hg",
                ".svn",
                "node_modules",
                "bower_components",
                ".gradle",
                ".venv",
                "venv",
                "__pycache__",
                ".tox",
                ".mypy_cache",
                ".pytest_cache",
                "Pods",
                "DerivedData",
                "Carthage",
                ".dart_tool",
                ".swiftpm",
                ".build",
                ".next",
                ".nuxt",
                ".turbo",
                ".cache",
            )

        private fun walkDirectory(
            session: ReachabilityScanner.ScanSession,
            visit: (String, String) -> Unit,
            walker: SourceTextWalker,
            dir: Path,
        ) {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Reachability text scan interrupted")
            }
            // enter sits outside the try, so the leave in the finally runs only for a directory
            // that was entered, keeping the two calls paired even when a nested walk throws.
            session.enter(dir)
            try {
                // A directory that cannot be listed is treated as empty. The two interrupt
                // exceptions are caught and rethrown first because they are also Exceptions and
                // the last catch would otherwise swallow them.
                val entries =
                    try {
                        Files.list(dir).use { stream -> stream.toList() }
                    } catch (error: ClosedByInterruptException) {
                        throw error
                    } catch (error: InterruptedIOException) {
                        throw error
                    } catch (error: Exception) {
                        emptyList()
                    }
                // Sorting by name makes the visit order independent of the order in which
                // Files.list returns entries.
                for (entry in entries.sortedWith(compareBy { it.name })) {
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedException("Reachability text scan interrupted")
                    }
                    if (Files.isSymbolicLink(entry)) continue
                    val isDirectory = Files.isDirectory(entry)
                    if (isDirectory && entry.name in skippedDirectories) continue
                    if (session.shouldSkip(entry, isDirectory)) continue
                    if (isDirectory) {
                        walkDirectory(session, visit, walker, entry)
                    } else if (Files.isRegularFile(entry)) {
                        val bytes =
                            try {
                                // Files above 2_097_152 bytes yield null and are skipped by the ?:
                                // continue, as are files whose size or content cannot be read.
                                if (Files.size(entry) > 2_097_152L) {
                                    null
                                } else {
                                    Files.readAllBytes(entry)
                                }
                            } catch (error: ClosedByInterruptException) {
                                throw error
                            } catch (error: InterruptedIOException) {
                                throw error
                            } catch (error: Exception) {
                                null
                            } ?: continue
                        // Treats the file as binary and skips it if any of its first 8000 bytes is
                        // zero; a shorter file is checked in full.
                        if ((0 until minOf(8000, bytes.size)).any { bytes[it] == 0.toByte() }) continue
                        // Keys always use forward slashes, so src\main\A.kt arrives as
                        // src/main/A.kt; bytes that are not valid UTF-8 are replaced rather than
                        // failing the decode.
                        visit(walker.root.relativize(entry).toString().replace('\\', '/'), String(bytes, Charsets.UTF_8))
                    }
                }
            } finally {
                session.leave()
            }
        }
    }
}
