/*
 * Kind of ingested source, stored as classification on each SourceIngestionRecord.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SourceClassification { CANONICAL_KNOWLEDGE, RUNTIME_EVIDENCE, EXTERNAL_RESEARCH, OPERATOR_INPUT }
