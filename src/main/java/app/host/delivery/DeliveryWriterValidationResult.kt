package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import kotlinx.serialization.Serializable

/**
 * Result of a validation run by the delivery writer.
 * Contains the validation output, the command executed, and sandbox and toolchain metadata.
 */
@Serializable
data class DeliveryWriterValidationResult(
    /** Validation output. */
    val output: ToolOutputDto,
    /** Effective command executed in the sandbox. */
    val effectiveCommand: List<String>,
    /** Sandbox reference. */
    val sandboxRef: String,
    /** Sandbox SHA-256 digest. */
    val sandboxSha256: String,
    /** Toolchain hashes. */
    val toolchainHashes: Map<String, String>
)
