/*
 * Serializable set of evidence kinds, with OTHER as catch-all.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EvidenceKind { TEST_RESULT, BUILD_RECEIPT, RUNTIME_RECEIPT, DOCUMENT, REVIEW, DECISION, LESSON, REPORT, OTHER }
