/*
 * Carries one executive's output for a work item and worker run, plus optional validation and a
 * hash of the text.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.domain.Id

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

data class ExecutiveWorkItemOutput(
    val executiveId: String,
    val workItemId: Id,
    val workerRunId: Id,
    val output: String,
    val validation: ExecutiveRecommendationValidationDto? = null,
) {
    /**
     * Recomputed on each read; each of the 32 digest bytes becomes two lowercase hex digits,
     * giving 64 characters.
     */
    val outputSha256: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest(output.toByteArray(StandardCharsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
