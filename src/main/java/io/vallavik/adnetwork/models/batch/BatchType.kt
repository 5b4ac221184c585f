/*
 * Bid event kinds, each paired with a camelCase string in value.
 */
package io.vallavik.adnetwork.models.batch

enum class BatchType(val value:String) {
    BID_REQUEST("bidRequest"),
    BID_RESPONSE("bidResponse"),
    BID_ERROR("bidError"),
    BID_WINNER("bidWinner")
}
