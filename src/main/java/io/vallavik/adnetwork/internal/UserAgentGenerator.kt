/*
 * Builds a user-agent string from the app's package name and version name, the SDK version in
 * Vallavik.instances, the Android release, the default locale as language-country, the device
 * model and the build ID.
 */
package io.vallavik.adnetwork.internal

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

class UserAgentGenerator(private val context: Context) {

    private fun getPackageInfo(): PackageInfo? {
        return try {
            // A NameNotFoundException is rethrown unchecked, so the "UNKNOWN" defaults apply only
            // when this returns null.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(e)
        }
    }

    fun getUserAgent(): String {
        // The package info is looked up separately for the name and for the version.
        val packageName = getPackageInfo()?.packageName ?: DEFAULT_PACKAGE_NAME
        val packageVersion = getPackageInfo()?.versionName ?: DEFAULT_VERSION_NAME
        val locale = Locale.getDefault()
        val vallavikVersion = Vallavik.instances.version

        return "$packageName/$packageVersion VallavikAdNetworkSDK/$vallavikVersion (Linux; U; Android ${Build.VERSION.RELEASE}; ${locale.language}-${locale.country}; ${Build.MODEL} Build/${Build.ID})"
    }

    companion object {
        private const val DEFAULT_PACKAGE_NAME = "UNKNOWN"
        private const val DEFAULT_VERSION_NAME = "UNKNOWN"
    }
}
