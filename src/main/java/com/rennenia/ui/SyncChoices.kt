/*
 * Turns the fixed list of sync directions into the choices the sync screen offers, and parses the
 * date range. Each entry is read as a source key and a target key joined by "_to_". Sources come
 * from all entries, targets from the entries matching a source, and a pair is valid only if its
 * joined string is listed.
 */
package com.rennenia.ui

import com.rennenia.sync.Direction
import java.text.SimpleDateFormat
import java.util.Locale

private val DIRECTIONS = listOf(
    Direction.IGPSPORT_TO_ONELAP, Direction.ONELAP_TO_IGPSPORT, Direction.XINGZHE_TO_IGPSPORT,
    Direction.IGPSPORT_TO_XINGZHE, Direction.GARMIN_TO_IGPSPORT, Direction.IGPSPORT_TO_GARMIN,
    Direction.ONELAP_TO_GARMIN, Direction.GARMIN_TO_ONELAP, Direction.GARMIN_TO_XINGZHE,
    Direction.XINGZHE_TO_GARMIN, Direction.XINGZHE_TO_ONELAP, Direction.ONELAP_TO_XINGZHE,
    Direction.IGPSPORT_TO_BLACKBIRD, Direction.ONELAP_TO_BLACKBIRD, Direction.XINGZHE_TO_BLACKBIRD,
    Direction.GARMIN_TO_BLACKBIRD,
)

internal val PLATFORM_NAMES = linkedMapOf(
    "igpsport" to "iGPSport",
    "onelap" to "顽鹿",
    "xingzhe" to "行者",
    "garmin" to "Garmin Connect",
    "blackbird" to "黑鸟",
)

/**
 * distinct keeps the first occurrence, so sources appear in the order they first show up in
 * DIRECTIONS.
 */
internal fun sourceOptions(): List<String> = DIRECTIONS.map { it.substringBefore("_to_") }.distinct()

internal fun targetOptions(source: String): List<String> =
    DIRECTIONS.filter { it.substringBefore("_to_") == source }.map { it.substringAfter("_to_") }

/**
 * Returns null when the pair is not listed.
 */
internal fun directionFor(source: String, target: String): String? = DIRECTIONS.firstOrNull { it == "${source}_to_$target" }

/**
 * Display names of the direction's platforms that are not bound yet.
 */
internal fun missingPlatforms(
    direction: String,
    hasIgpsport: Boolean,
    hasOnelap: Boolean,
    hasXingzhe: Boolean,
    hasBlackbird: Boolean,
    hasGarmin: Boolean,
): List<String> {
    val bound = mapOf(
        "igpsport" to hasIgpsport,
        "onelap" to hasOnelap,
        "xingzhe" to hasXingzhe,
        "blackbird" to hasBlackbird,
        "garmin" to hasGarmin,
    )
    // A key missing from bound yields null rather than false, so it is never reported. For
    // example, onelap_to_garmin with hasGarmin false gives just Garmin Connect.
    return direction.split("_to_").filter { bound[it] == false }.mapNotNull { PLATFORM_NAMES[it] }
}

/**
 * A date that does not parse as yyyy-MM-dd leaves that end of the range open.
 */
internal fun String.startOfDayMillis(): Long = parseDay(this)?.time ?: 0L

/**
 * Adds 86,399,999 ms to local midnight, so the whole end day is included. An unparseable end
 * returns Long.MAX_VALUE.
 */
internal fun String.endOfDayMillis(): Long = parseDay(this)?.let { it.time + 24 * 60 * 60 * 1000L - 1 } ?: Long.MAX_VALUE

private fun parseDay(text: String) = runCatching {
    // Non-lenient parsing rejects out-of-range fields instead of rolling them over, and
    // runCatching turns the exception into null.
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(text.trim())
}.getOrNull()
