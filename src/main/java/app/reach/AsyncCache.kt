/*
 * Caches values that load asynchronously, in an access-ordered map guarded by one mutex. getOrLoad
 * reuses an entry younger than the policy's TTL, or starts a new load in the scope. It then awaits
 * outside the lock, so different keys load in parallel. Once a value arrives it is weighed once,
 * and the map is trimmed to the policy's capacity and maximum weight.
 */
package app.reach

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads each key once in [scope], sharing the load with every caller that asks meanwhile, and keeps
 * what loaded within the policy's capacity, total weight and age, the least recently used dropped
 * first. A failed load is not kept.
 */
class AsyncCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val weigher: (V) -> Long,
) {
    private class Entry<V>(val value: Deferred<V>, val writtenAt: Long) {
        /** Null while the value loads. */
        var weight: Long? = null
    }

    private val mutex = Mutex()

    /** In access order: the first entry is the least recently used. */
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    suspend fun getOrLoad(key: K, load: suspend () -> V): V {
        val entry = mutex.withLock {
            // Reading the access-ordered map marks the key as most recently used. An entry whose
            // age has reached the TTL is overwritten by a fresh load rather than removed first.
            entries[key]?.takeIf { System.nanoTime() - it.writtenAt < policy.ttlAfterWrite.toNanos() }
                ?: Entry(scope.async { load() }, System.nanoTime()).also { entries[key] = it }
        }
        val value = try {
            entry.value.await()
        } catch (error: Throwable) {
            // Only a load that ended is dropped; a caller that was cancelled leaves it to the others.
            if (entry.value.isCompleted) mutex.withLock { if (entries[key] === entry) entries.remove(key) }
            throw error
        }
        mutex.withLock {
            // Only the first caller to finish for a still-current entry weighs it, so an entry
            // evicted or replaced while loading is never weighed. Until it is weighed, an entry
            // counts toward capacity but adds 0 to the total weight.
            if (entries[key] === entry && entry.weight == null) {
                entry.weight = weigher(value)
                trim()
            }
        }
        return value
    }

    /**
     * Removes entries from the least recently used end, including ones still loading, until both
     * the count and the summed weight fit. Callers already awaiting an evicted load still get its
     * value.
     */
    private fun trim() {
        val eldest = entries.values.iterator()
        while (eldest.hasNext() &&
            (entries.size > policy.capacity || entries.values.sumOf { it.weight ?: 0L } > policy.maxWeight)
        ) {
            eldest.next()
            eldest.remove()
        }
    }
}
