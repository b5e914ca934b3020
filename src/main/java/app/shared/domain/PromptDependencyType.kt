/*
 * Kinds of prompt dependency: a required prior prompt or runtime proof, an optional related
 * prompt, or a prohibited concurrent prompt.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PromptDependencyType { REQUIRED_PRIOR_PROMPT, REQUIRED_RUNTIME_PROOF, OPTIONAL_RELATED_PROMPT, PROHIBITED_CONCURRENT_PROMPT }
