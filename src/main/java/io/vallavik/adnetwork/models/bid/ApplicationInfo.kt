/*
 * Reads the host app's package name, label and version from the Context once; later getInstance
 * calls return that first object, whatever Context they pass.
 */
package io.vallavik.adnetwork.models.bid

import android.content.Context
import com.google.gson.annotations.SerializedName
import io.vallavik.adnetwork.utils.SingletonHolder

/**
 * The OpenRTB app: the app that hosts the SDK.
 */
class ApplicationInfo private constructor(context: Context) {
    @SerializedName("bundle") val bundle: String = context.packageName
    @SerializedName("name") val name: String = context.applicationInfo.loadLabel(context.packageManager).toString()
    /**
     * versionName may be null, so ver can be absent.
     */
    @SerializedName("ver") val version: String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    companion object : SingletonHolder<ApplicationInfo, Context>(::ApplicationInfo)
}
