/*
 * Kinds of prompt drift: sequence, number, title, or roadmap.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DriftType { PROMPT_SEQUENCE_DRIFT, PROMPT_NUMBER_DRIFT, PROMPT_TITLE_DRIFT, ROADMAP_DRIFT }
