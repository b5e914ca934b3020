/*
 * Pairs an asset's raw bytes with the content type they are served as.
 */
package app.host.web

import io.ktor.http.ContentType

internal data class HostedWebAsset(
    val contentType: ContentType,
    val bytes: ByteArray,
)
