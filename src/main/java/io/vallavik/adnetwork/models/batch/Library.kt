/*
 * Module-internal library descriptor; name has a fixed default, so callers supply only version.
 */
package io.vallavik.adnetwork.models.batch

internal data class Library(
    val name : String = "AicactusSDK-ANDROID",
    val version: String
)
