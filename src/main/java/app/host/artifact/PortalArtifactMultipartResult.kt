/*
 * Sealed outcomes of reading a multipart artifact upload, so a when over these three cases needs
 * no else branch.
 */
package app.host.artifact

internal sealed interface PortalArtifactMultipartResult {
    /**
     * The generated equals and hashCode compare the ByteArray by reference, not by content.
     */
    data class Received(
        val tenantId: String,
        val confidentiality: String,
        val fileName: String,
        val declaredMimeType: String,
        val bytes: ByteArray,
    ) : PortalArtifactMultipartResult

    data object TooLarge : PortalArtifactMultipartResult

    data class Invalid(
        val message: String,
    ) : PortalArtifactMultipartResult
}
