/*
 * Groups watch-face and screen parameters, each defaulted to zero, empty or false so partial data
 * still builds an instance, and flattens them into a string-keyed map.
 */
package com.torsazo.ticdevice.callback

data class WatchFaceParams(
    val width: Int = 0,
    val height: Int = 0,
    val screenType: Int = 0,
    val maxFileSize: Int = 0,
    val watchFaceCount: Int = 0,
    val maxCountOnline: Int = 0,
    val maxCountOffline: Int = 0,
    val screenCorner: Int = 0,
    val maxWatchFaceVersion: String = "",
    val earlyWatchFaceVersion: String = "",
    val isSupportSort: Boolean = false,
    val supportFileType: Int = 0,
    val watchFaceExtinguishCount: Int = 0
) {
    /**
     * Keys match the property names exactly and all thirteen fields are always present, so Int,
     * String and Boolean values share the Any type; mapOf keeps entries in the listed order.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "width" to width,
            "height" to height,
            "screenType" to screenType,
            "maxFileSize" to maxFileSize,
            "watchFaceCount" to watchFaceCount,
            "maxCountOnline" to maxCountOnline,
            "maxCountOffline" to maxCountOffline,
            "screenCorner" to screenCorner,
            "maxWatchFaceVersion" to maxWatchFaceVersion,
            "earlyWatchFaceVersion" to earlyWatchFaceVersion,
            "isSupportSort" to isSupportSort,
            "supportFileType" to supportFileType,
            "watchFaceExtinguishCount" to watchFaceExtinguishCount
        )
    }
}
