/*
 * Keeps caches by name in registration order; registering a name again replaces the earlier cache.
 */
package app.reach

/** The caches of the process, by name. */
class CacheRegistry {
    private val caches = LinkedHashMap<String, AsyncCache<*, *>>()

    fun register(name: String, cache: AsyncCache<*, *>) {
        caches[name] = cache
    }
}
