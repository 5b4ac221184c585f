package io.vallavik.adnetwork.internal

import io.vallavik.adnetwork.models.batch.BatchContext
import io.vallavik.adnetwork.utils.ISO8601Utils
import io.vallavik.adnetwork.utils.NanoDate
import java.util.Date

/**
 * The common elements of any payload.
 */
abstract class BasePayload :
    ValueMap {
    /**
     * Enum for supported payload types.
     */
    enum class Type {
        TRACK
    }

    /**
     * Final, because the constructor calls put before any subclass is initialised.
     */
    final override fun put(key: String, value: Any?): Any? {
        return super.put(key, value)
    }

    /**
     * Returns the [Type] of this payload.
     */
    fun type(): Type? {
        val type = get(TYPE_KEY)
        // Accepts either the enum itself or its name, which the constructor stores in lowercase. A
        // string must match a constant name in any case, or valueOf throws
        // IllegalArgumentException. Any other type yields null.
        if (type is Type) {
            return type
        } else if (type is String) {
            return Type.valueOf(type.uppercase())
        }
        return null
    }

    /**
     * Returns the user id of the user that performed the action in the message.
     */
    fun userId(): String? {
        return getString(USER_ID_KEY)
    }

    /**
     * Returns the anonymous id for this payload.
     */
    fun anonymousId(): String? {
        return getString(ANONYMOUS_ID_KEY)
    }

    /**
     * Returns a unique ID for a particular payload.
     */
    fun messageId(): String? {
        return getString(MESSAGE_ID)
    }

    /**
     * Returns the [Date] when this payload occurred.
     **/

    fun timestamp(): Date? {
        val timestamp = getString(TIMESTAMP_KEY)
        if (timestamp.isNullOrEmpty()) {
            return null
        } else {
            // A 24-character string uses millisecond precision. For example,
            // 2020-01-01T00:00:00.000Z is 24 characters; anything else is parsed as nanosecond
            // precision.
            return if (timestamp.length == "yyyy-MM-ddThh:mm:ss.fffZ".length) {
                ISO8601Utils.parse(timestamp)
            } else {
                ISO8601Utils.parseWithNanos(timestamp)
            }
        }
    }

    fun context(): BatchContext? {
        return getValueMap(CONTEXT_KEY, BatchContext::class.java)
    }

    constructor(
        type: Type, messageId: String?, timestamp: Date?, context: Map<String, Any?>?,
        userId: String?, anonymousId: String?,
        nanosecondTimestamps: Boolean
    ) {
        put(TYPE_KEY, type.name.lowercase())
        put(MESSAGE_ID, messageId)
        // A null timestamp leaves the key absent, so timestamp() then returns null.
        if (timestamp != null) {
            if (nanosecondTimestamps) {
                put(TIMESTAMP_KEY, ISO8601Utils.formatNanos(timestamp))
            } else {
                put(TIMESTAMP_KEY, ISO8601Utils.format(timestamp))
            }
        }
        put(CONTEXT_KEY, context)
        put(ANONYMOUS_ID_KEY, anonymousId)
        // The user id key is written only when non-null, while a null anonymous id is still
        // stored.
        if (userId != null) {
            put(USER_ID_KEY, userId)
        }
    }

    /**
     * Leaves the map empty; every accessor returns null until keys are put.
     */
    constructor() {
    }

    abstract class Builder<P : BasePayload, B : Builder<P, B>> {
        private var messageId: String? = null
        private var timestamp: Date? = null
        private var context: Map<String, Any?>? = null
        private var userId: String? = null
        private var anonymousId: String? = null
        private var nanosecondTimestamps = false

        constructor() {
        }

        constructor(payload: P) {
            val timestampString = payload.getString(TIMESTAMP_KEY)
            // Nanosecond stamps are longer than the 24-character millisecond form, so length alone
            // picks the precision.
            nanosecondTimestamps = timestampString != null && timestampString.length > 24
            messageId = payload.messageId()
            timestamp = payload.timestamp()
            context = payload.context()
            userId = payload.userId()
            anonymousId = payload.anonymousId()
        }

        /**
         * Sets the unique message id for this payload.
         */
        fun messageId(messageId: String): B {
            this.messageId = messageId
            return self()
        }

        /**
         * Sets the Date when this payload occurred.
         */
        fun timestamp(timestamp: Date): B {
            this.timestamp = timestamp
            return self()
        }

        /**
         * Set application contextual information about a payload while it was triggered.
         */
        fun context(context: Map<String, Any?>): B {
            this.context = context
            return self()
        }

        /**
         * Sets the user id of the user performing the action.
         */
        fun userId(
            userId: String?
        ): B {
            this.userId = userId
            return self()
        }

        /**
         * Sets the anonymous id for this payload.
         */
        fun anonymousId(anonymousId: String?): B {
            this.anonymousId = anonymousId
            return self()
        }

        /**
         * Set flag to true, if you want payloads to be built with nanosecond precision timestamps.
         */
        fun nanosecondTimestamps(
            enable: Boolean
        ): B {
            this.nanosecondTimestamps = enable
            return self()
        }

        /**
         * Returns the concrete builder, so chained setters keep their subtype.
         */
        abstract fun self(): B
        abstract fun realBuild(
            messageId: String?,
            timestamp: Date?,
            context: Map<String, Any?>?,
            userId: String?,
            anonymousId: String?,
            nanosecondTimestamps: Boolean
        ): P

        fun build(): P {
            // The default time is kept in the builder, so repeated build() calls share one
            // timestamp.
            if (timestamp == null) {
                timestamp = if (nanosecondTimestamps) {
                    NanoDate()
                } else {
                    Date()
                }
            }
            return realBuild(
                messageId,
                timestamp,
                context, userId, anonymousId, nanosecondTimestamps
            )
        }

        fun isUserIdSet(): Boolean {
            // An empty string counts as unset.
            return !userId.isNullOrEmpty()
        }
    }

    abstract fun toBuilder(): Builder<*, *>

    companion object {
        const val USER_ID_KEY = "userId"
        const val ANONYMOUS_ID_KEY = "anonymousId"
        const val TYPE_KEY = "type"
        const val MESSAGE_ID = "messageId"
        const val CONTEXT_KEY = "context"
        const val TIMESTAMP_KEY = "timestamp"
    }
}
