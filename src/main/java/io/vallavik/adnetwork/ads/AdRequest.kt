package io.vallavik.adnetwork.ads

/**
 * context holds the app's own key/values, sent as the bid request's ext.
 */
class AdRequest(val context: Map<String, Any>? = null)
