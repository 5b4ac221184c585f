package io.vallavik.adnetwork.utils

import android.net.Uri

object UriUtils {
    /**
     * Appends each segment to the base URL as one encoded path segment.
     */
    fun buildUri(base: String, vararg segments: String): Uri {
        val builder = Uri.parse(base).buildUpon()
        segments.forEach { builder.appendPath(it) }
        return builder.build()
    }

    fun appendQueryParams(uri: Uri, params: Map<String, String>): Uri {
        val builder = uri.buildUpon()
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build()
    }
}
