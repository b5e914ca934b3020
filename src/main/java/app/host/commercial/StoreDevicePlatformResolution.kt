/*
 * Carries a platform string that may be null, alongside separate iOS, Android and two conflict
 * flags.
 */
package app.host.commercial

internal data class StoreDevicePlatformResolution(
    val platform: String?,
    val isIos: Boolean,
    val isAndroid: Boolean,
    val hasMobileConflict: Boolean,
    val hasCrossMobileConflict: Boolean
)
