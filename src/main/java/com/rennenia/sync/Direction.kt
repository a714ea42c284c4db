/*
 * Defines the string codes for every sync direction between platforms and turns a code into a
 * display label pairing source and target with an arrow. The codes travel as plain strings, such
 * as the intent extra that SyncForegroundService reads, so unknown values must still get a label.
 */
package com.rennenia.sync

object Direction {
    const val IGPSPORT_TO_ONELAP = "igpsport_to_onelap"
    const val ONELAP_TO_IGPSPORT = "onelap_to_igpsport"
    const val XINGZHE_TO_IGPSPORT = "xingzhe_to_igpsport"
    const val IGPSPORT_TO_XINGZHE = "igpsport_to_xingzhe"
    const val GARMIN_TO_IGPSPORT = "garmin_to_igpsport"
    const val IGPSPORT_TO_GARMIN = "igpsport_to_garmin"
    const val ONELAP_TO_GARMIN = "onelap_to_garmin"
    const val GARMIN_TO_ONELAP = "garmin_to_onelap"
    const val GARMIN_TO_XINGZHE = "garmin_to_xingzhe"
    const val XINGZHE_TO_GARMIN = "xingzhe_to_garmin"
    const val XINGZHE_TO_ONELAP = "xingzhe_to_onelap"
    const val ONELAP_TO_XINGZHE = "onelap_to_xingzhe"
    const val IGPSPORT_TO_BLACKBIRD = "igpsport_to_blackbird"
    const val ONELAP_TO_BLACKBIRD = "onelap_to_blackbird"
    const val XINGZHE_TO_BLACKBIRD = "xingzhe_to_blackbird"
    const val GARMIN_TO_BLACKBIRD = "garmin_to_blackbird"

    /**
     * Any value with no explicit branch falls to the else label, including IGPSPORT_TO_ONELAP
     * itself, which has no branch of its own. An empty or misspelled code also shows as the
     * iGPSport-to-顽鹿 label rather than failing.
     */
    fun label(value: String): String {
        return when (value) {
            ONELAP_TO_IGPSPORT -> "顽鹿 → iGPSport"
            XINGZHE_TO_IGPSPORT -> "行者 → iGPSport"
            IGPSPORT_TO_XINGZHE -> "iGPSport → 行者"
            GARMIN_TO_IGPSPORT -> "Garmin Connect → iGPSport"
            IGPSPORT_TO_GARMIN -> "iGPSport → Garmin Connect"
            ONELAP_TO_GARMIN -> "顽鹿 → Garmin Connect"
            GARMIN_TO_ONELAP -> "Garmin Connect → 顽鹿"
            GARMIN_TO_XINGZHE -> "Garmin Connect → 行者"
            XINGZHE_TO_GARMIN -> "行者 → Garmin Connect"
            XINGZHE_TO_ONELAP -> "行者 → 顽鹿"
            ONELAP_TO_XINGZHE -> "顽鹿 → 行者"
            IGPSPORT_TO_BLACKBIRD -> "iGPSport → 黑鸟"
            ONELAP_TO_BLACKBIRD -> "顽鹿 → 黑鸟"
            XINGZHE_TO_BLACKBIRD -> "行者 → 黑鸟"
            GARMIN_TO_BLACKBIRD -> "Garmin Connect → 黑鸟"
            else -> "iGPSport → 顽鹿"
        }
    }
}
