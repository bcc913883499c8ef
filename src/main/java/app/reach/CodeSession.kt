/*
 * Normalises the given root once, keeping it only if it is a directory, and creates its CodeIndex
 * at construction from that folder, which may be null.
 */
package app.reach

import com.altatix.codeindexer.CodeIndex
import java.nio.file.Files
import java.nio.file.Path

/** The folder the tools look at, and its code index. */
class CodeSession(root: Path) {
    private val folder: Path? = root.toAbsolutePath().normalize().takeIf { Files.isDirectory(it) }
    private val codeIndex = CodeIndex(folder)

    /** The folder, or null when it is not a directory. */
    fun projectRoot(): Path? = folder

    fun index(): CodeIndex = codeIndex
}
