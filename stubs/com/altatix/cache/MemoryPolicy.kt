// Stand-in for the maker's cache settings, which can't be had: how much a cache keeps, and how long.
package com.altatix.cache

import java.time.Duration

data class MemoryPolicy(val capacity: Int, val ttlAfterWrite: Duration, val maxWeight: Long)
