/*
 * Module-internal pair of cellular and wifi states, both strings, without Gson annotations.
 */
package io.vallavik.adnetwork.models.batch

internal data class Network(
    val cellular : String,
    val wifi: String
)
