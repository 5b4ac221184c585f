/*
 * Outcome categories for AicactusApiResponse; only SUCCESS counts as success.
 */
package io.vallavik.adnetwork.internal

enum class AicactusApiResponseCode {
    SUCCESS,
    CANCEL,
    NETWORK_ERROR,
    SERVER_ERROR,
    AUTHENTICATION_AGENT_ERROR,
    INTERNAL_ERROR
}
