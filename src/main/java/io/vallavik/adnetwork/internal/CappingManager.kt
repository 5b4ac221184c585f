package io.vallavik.adnetwork.internal

import android.content.Context
import io.vallavik.adnetwork.utils.SingletonHolder

/**
 * Caps bid requests at MAX_REQUESTS in any WINDOW_MILLIS, kept in memory.
 */
class CappingManager private constructor(context: Context) {

    private val requestTimes = ArrayDeque<Long>()

    /**
     * Counts one bid request; true while more than MAX_REQUESTS fall within the last second.
     */
    @Synchronized
    fun isBlackList(): Boolean {
        val now = System.currentTimeMillis()
        requestTimes.addLast(now)
        while (requestTimes.first() <= now - WINDOW_MILLIS) {
            requestTimes.removeFirst()
        }
        return requestTimes.size > MAX_REQUESTS
    }

    companion object : SingletonHolder<CappingManager, Context>(::CappingManager) {
        private const val MAX_REQUESTS = 10
        private const val WINDOW_MILLIS = 1000
    }
}
