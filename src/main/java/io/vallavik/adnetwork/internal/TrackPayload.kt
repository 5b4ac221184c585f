/*
 * Represents a track payload: an event name plus optional ad data, stored alongside the common
 * fields that BasePayload manages. The constructor writes the event under the "event" key and
 * writes ad data only when it is given, and the accessors read both back from that same map. The
 * Builder collects the event and the ad data, and the base builder calls realBuild with the shared
 * fields to create the payload.
 */
package io.vallavik.adnetwork.internal

import java.util.Date

class TrackPayload internal constructor(
    messageId: String?,
    timestamp: Date?,
    context: Map<String, Any>?,
    userId: String?,
    anonymousId: String?,
    event: String?,
    adData: Map<String, Any>?,
    nanosecondTimestamps: Boolean
) : BasePayload(
    Type.TRACK,
    messageId,
    timestamp,
    context,
    userId,
    anonymousId,
    nanosecondTimestamps
) {
    init {
        put(EVENT_KEY, event)
        // Ad data is stored only when it is non-null, so adData() returns null for payloads built
        // without it.
        adData?.let{
            put(AD_DATA, it)
        }
    }

    fun event(): String {
        // The !! throws if no event value is stored, so every payload needs an event set before it
        // is read here or printed by toString.
        return getString(EVENT_KEY)!!
    }

    fun adData(): ValueMap? {
        return getValueMap(AD_DATA)
    }

    override fun toBuilder(): Builder {
        return Builder(this)
    }

    override fun toString(): String {
        return StringBuilder().append("TrackPayload{").append("event = ")
            .append(event()).append('}').toString()
    }

    open class Builder : BasePayload.Builder<TrackPayload, Builder> {
        private var event: String? = null
        private var adData: Map<String, Any>? = null

        constructor() {}
        /**
         * This copies only the event and the ad data from the payload; no shared fields are passed
         * to super().
         */
        internal constructor(payload: TrackPayload) : super() {
            event = payload.event()
            adData = payload.adData()
        }

        fun event(event: String): Builder {
            this.event = event
            return this
        }

        fun adData(adData: Map<String, Any>): Builder {
            this.adData = adData
            return this
        }

        override fun self(): Builder {
            return this
        }

        override fun realBuild(
            messageId: String?,
            timestamp: Date?,
            context: Map<String, Any>?,
            userId: String?,
            anonymousId: String?,
            nanosecondTimestamps: Boolean
        ): TrackPayload {
            return TrackPayload(
                messageId,
                timestamp,
                context,
                userId,
                anonymousId,
                event,
                adData,
                nanosecondTimestamps
            )
        }
    }

    companion object {
        const val EVENT_KEY = "event"
        const val AD_DATA = "adData"
    }
}
