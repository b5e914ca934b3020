/*
 * Groups string-keyed hosted assets with a separately held index asset.
 */
package app.host.web

internal data class HostedWebDistribution(
    val assets: Map<String, HostedWebAsset>,
    val index: HostedWebAsset,
)
