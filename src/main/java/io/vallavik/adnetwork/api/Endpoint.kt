/*
 * Holds an endpoint's id, URL, type and a directDeal flag, which defaults to false.
 */
package io.vallavik.adnetwork.api

data class Endpoint(
        var id: String,
        val url: String,
        val type: String,
        var directDeal: Boolean = false
        )
