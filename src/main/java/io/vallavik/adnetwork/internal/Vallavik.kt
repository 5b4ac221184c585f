/*
 * Fixed version and source strings with Gson keys; only this module can construct it, and the
 * companion holds one shared instance.
 */
package io.vallavik.adnetwork.internal

import com.google.gson.annotations.SerializedName

class Vallavik internal constructor() {
    @SerializedName("version") val version: String = "1.0.0"
    @SerializedName("source") val source: String = "aicactus-adsnetwork"

    companion object {
        val instances: Vallavik = Vallavik()
    }
}
