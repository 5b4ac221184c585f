/*
 * Collects the OpenRTB device fields once per process, the user agent from UserAgentGenerator and
 * the rest from Build, and then shares them through getInstance.
 */
package io.vallavik.adnetwork.models.bid

import android.content.Context
import android.os.Build
import com.google.gson.annotations.SerializedName
import io.vallavik.adnetwork.internal.UserAgentGenerator
import io.vallavik.adnetwork.utils.SingletonHolder

/**
 * The OpenRTB device of this process.
 */
class Device private constructor(context: Context) {
    @SerializedName("ua") val userAgent: String = UserAgentGenerator(context).getUserAgent()
    @SerializedName("make") val make: String = Build.MANUFACTURER
    @SerializedName("model") val model: String = Build.MODEL
    /**
     * This value is capitalised, while batch events send "android" in lowercase.
     */
    @SerializedName("os") val os: String = "Android"
    @SerializedName("osv") val osVersion: String = Build.VERSION.RELEASE

    companion object : SingletonHolder<Device, Context>(::Device)
}
