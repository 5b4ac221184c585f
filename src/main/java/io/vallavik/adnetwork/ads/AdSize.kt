package io.vallavik.adnetwork.ads

/**
 * Width and height in dp. The order is that of acAdSize in attrs.xml.
 */
enum class AdSize(val width: Int, val height: Int) {
    BANNER(320, 50),
    LARGE_BANNER(320, 100),
    MEDIUM_RECTANGLE(300, 250),
    LEADERBOARD(728, 90)
}
