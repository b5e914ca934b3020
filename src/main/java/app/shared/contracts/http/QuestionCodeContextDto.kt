/*
 * Points a question at one file, with optional line range, snippet and repository id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class QuestionCodeContextDto(
    val filePath: String,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val snippet: String? = null,
    val repositoryId: String? = null,
)
