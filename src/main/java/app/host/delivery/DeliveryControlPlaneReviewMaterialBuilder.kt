/*
 * Assembles a single byte buffer of review material and keeps a record of each source file added
 * to it. The constructor writes the starting commit and the exact diff first. Each later call
 * appends a text header with the path and SHA-256, then either the full source bytes or only the
 * identity. build hands the buffer and the recorded sources to the package factory. The buffer is
 * capped at 600000 bytes, and each append checks the cap.
 */
package app.host.delivery

import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

internal class DeliveryControlPlaneReviewMaterialBuilder(startingCommit: String, diff: String) {
    private val material = ByteArrayOutputStream()
    private val sources = mutableListOf<DeliveryReviewCapturedSource>()

    init {
        require(startingCommit.matches(Regex("[0-9a-f]{40}")))
        // A diff containing the redaction marker is rejected outright, so the material always
        // holds the unaltered diff.
        if (diff.contains("***REDACTED***")) throw IllegalArgumentException(
            "Redacted Git output cannot substitute for exact source review material"
        )
        append("GRANT_STARTING_COMMIT=$startingCommit\nEXACT_CURRENT_DIFF\n")
        append(diff)
    }

    fun current(path: String, bytes: ByteArray, fullSource: Boolean) {
        append("\n\n${if (fullSource) "CURRENT_SOURCE" else "CURRENT_SOURCE_IDENTITY"}=$path\nSHA256=${deliveryHash(bytes)}\n")
        capture(path, "CURRENT_SOURCE", bytes, fullSource)
        // Identity-only sources record no byte range, so this note takes the place of their
        // content.
        if (!fullSource) append("Complete changes and their source context are included in the bounded Git diff.")
    }

    fun committedContext(path: String, commit: String, bytes: ByteArray) {
        require(commit.matches(Regex("[0-9a-f]{40}")))
        append("\n\nCOMMITTED_DEPENDENCY_SOURCE=$path\nCOMMIT=$commit\nSHA256=${deliveryHash(bytes)}\n")
        capture(path, "COMMITTED_DEPENDENCY_SOURCE", bytes, true)
    }

    fun build(target: DeliveryControlPlaneReviewTarget) = DeliveryControlPlaneReviewPackage.create(target, material.toByteArray(), sources)

    private fun capture(path: String, purpose: String, bytes: ByteArray, fullSource: Boolean) {
        DeliveryControlPlaneReviewPackage.exactUtf8(bytes)
        // Paths must be unique across current and committed sources. The 2000000-byte limit
        // matters mostly for identity-only sources, whose bytes are not written to the buffer.
        require(bytes.size <= 2000000 && sources.none { it.path == path })
        // The range covers the source bytes just after their header. For example, with 1000 bytes
        // already buffered, a 300-byte file gives 1000 to 1300.
        val range = if (fullSource) material.size().let { start -> bytes.also(material::write); start to material.size() } else null
        // A copy is stored, so later changes to the caller's array do not alter the record.
        sources += DeliveryReviewCapturedSource(path, purpose, bytes.copyOf(), range)
        require(material.size() <= 600000) { "Complete required source and security context exceed the existing review material bound" }
    }

    private fun append(text: String) {
        material.write(text.toByteArray(Charsets.UTF_8))
        require(material.size() <= 600000)
    }
}
