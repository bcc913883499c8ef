/*
 * Builds an index of which known names each symbol's source lines mention, from a symbol table and
 * per-file source text. build gives every distinct identifier-shaped row name a dense id, then
 * passes each file's text to mapReferences. mapReferences tokenizes the text and treats a name
 * near the top of a same-named symbol as that symbol's declaration. Other mentions are recorded
 * against the symbol whose line range covers them, and mentions outside every symbol keep only
 * their first file and line in places. The arrays are sized from the row and name counts before
 * any file is scanned.
 */
package app.reach

import com.altatix.codeindexer.model.SymbolRow
import com.altatix.reachability.NamePlace

/**
 * nameIndex gives each identifier a dense id. namesByOwner and exported are indexed by row id, and
 * places by name id.
 */
class ReachabilityIndex private constructor(
    val nameIndex: Map<String, Int>,
    private val namesByOwner: Array<IndexBucket?>,
    val places: Array<NamePlace?>,
    val exported: BooleanArray,
) {
    /**
     * The result interleaves pairs, name id then line, one pair per distinct name the row
     * mentions; a row with no mentions gets an empty array.
     */
    fun namesWrittenIn(row: Int): IntArray = namesByOwner[row]?.toArray() ?: IntArray(0)

    /**
     * Growable int list that starts at 8 slots and doubles its capacity when full.
     */
    private class IndexBucket {
        private var items = IntArray(8)
        private var count = 0

        fun append(i: Int) {
            if (count == items.size) items = items.copyOf(count * 2)
            items[count++] = i
        }

        fun toArray(): IntArray = items.copyOf(count)
    }

    companion object Factory {
        private val SCRIPT_LANGUAGES = setOf("javascript", "jsx", "typescript", "tsx", "vue", "svelte")

        fun build(index: SymbolIndex, refs: KeyValueConsumer): ReachabilityIndex {
            val nameIndex = HashMap<String, Int>()
            for (row in index.rows) {
                if (isIdentifier(row.name)) {
                    // Ids follow first appearance in index.rows, so a name repeated by later rows
                    // keeps its first id.
                    nameIndex.putIfAbsent(row.name, nameIndex.size)
                }
            }
            val namesByOwner = arrayOfNulls<IndexBucket>(index.rowCount)
            val places = arrayOfNulls<NamePlace>(nameIndex.size)
            val declared = BooleanArray(index.rowCount)
            val defaultExported = BooleanArray(index.rowCount)

            refs.forEach { relPath, source ->
                mapReferences(index, nameIndex, declared, defaultExported, places, namesByOwner, relPath, source)
            }

            // The exported flags exposed here are the default-export marks. `declared` only
            // records which rows already had their declaration matched.
            return ReachabilityIndex(nameIndex, namesByOwner, places, defaultExported)
        }

        /**
         * Requires a letter, '_' or '$' first and only letters, digits, '_' or '$' after, so "$el"
         * passes while "9a" and "" fail.
         */
        fun isIdentifier(s: String): Boolean =
            s.isNotEmpty() && isIdentStart(s[0]) && s.all(::isIdentPart)

        private fun isIdentStart(c: Char): Boolean = c == '_' || c == '$' || c.isLetter()

        private fun isIdentPart(c: Char): Boolean = c == '_' || c == '$' || c.isLetterOrDigit()

        private fun mapReferences(
            index: SymbolIndex,
            nameIndex: HashMap<String, Int>,
            declared: BooleanArray,
            defaultExported: BooleanArray,
            places: Array<NamePlace?>,
            namesByOwner: Array<IndexBucket?>,
            relPath: String,
            source: String,
        ) {
            val ids = index.indexesForPath(relPath)

            // ownerAtLine has two slots beyond the last symbol line; lines past it read as having
            // no owner.
            val endLine = if (ids.isEmpty()) 0 else ids.maxOf { index.rows[it].endLine }.coerceAtLeast(0)
            val ownerAtLine = IntArray(endLine + 2) { -1 }
            for (id in ids) {
                val row = index.rows[id]
                val start = maxOf(1, row.startLine)
                val end = minOf(endLine, row.endLine)
                // Where ranges overlap, the later id in ids order owns the shared lines.
                for (line in start..end) ownerAtLine[line] = id
            }
            val idsByName = HashMap<String, MutableList<Int>>()
            for (id in ids) idsByName.getOrPut(index.rows[id].name) { ArrayList() }.add(id)

            val seen = HashSet<Long>()
            var line = 1
            // pendingExport and pendingDefault only carry across words on one line, since a
            // newline clears both.
            var pendingExport = false
            var pendingDefault = false
            var i = 0
            val n = source.length
            while (i < n) {
                val ch = source[i]
                if (ch == '\n') {
                    line++; pendingExport = false; pendingDefault = false; i++; continue
                }
                // After a digit, the rest of the token is skipped, so "0x1f" yields no identifier
                // "x1f".
                if (!isIdentStart(ch)) {
                    i++
                    if (ch.isDigit()) while (i < n && isIdentPart(source[i])) i++
                    continue
                }
                val start = i
                while (i < n && isIdentPart(source[i])) i++
                val word = source.substring(start, i)
                // For "export default class Foo", default sets pendingDefault and class clears
                // only pendingExport, so Foo still sees pendingDefault.
                if (word == "export") pendingExport = true
                else if (pendingExport && word == "default") pendingDefault = true
                else pendingExport = false

                val nameId = nameIndex[word] ?: continue
                // A name within the first lines of its own not-yet-seen symbol counts as its declaration.
                val declHere = idsByName[word]?.firstOrNull { id ->
                    val row = index.rows[id]
                    !declared[id] && line >= row.startLine && line <= minOf(row.endLine, row.startLine + 4)
                }
                if (declHere != null) {
                    declared[declHere] = true
                    if (pendingDefault && index.rows[declHere].language in SCRIPT_LANGUAGES) defaultExported[declHere] = true
                    continue
                }
                // Names without a declaration match that fall on an unowned line go to places,
                // first sighting only.
                val owner = if (line < ownerAtLine.size) ownerAtLine[line] else -1
                if (owner < 0) {
                    if (places[nameId] == null) places[nameId] = NamePlace(relPath, line)
                    continue
                }
                // Owner in the high 32 bits, referenced name in the low 32 bits.
                val key = (owner.toLong() shl 32) or (nameId.toLong() and 0xffffffffL)
                // Each (owner, name) pair is stored once, at its first line.
                if (seen.add(key)) {
                    val bucket = namesByOwner[owner] ?: IndexBucket().also { namesByOwner[owner] = it }
                    bucket.append(nameId)
                    bucket.append(line)
                }
            }
        }
    }
}
