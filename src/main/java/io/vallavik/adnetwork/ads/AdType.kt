package io.vallavik.adnetwork.ads

/**
 * value is compared with an inventory's format.
 */
enum class AdType(val value: String) {
    BANNER("banner"),
    VIDEO("video"),
    NATIVE("native")
}
