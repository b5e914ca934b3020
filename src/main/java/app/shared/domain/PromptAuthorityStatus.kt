/*
 * Authority stages of a prompt, from draft through authoritative to superseded or retired.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PromptAuthorityStatus { DRAFT, PROPOSED, APPROVED, AUTHORITATIVE, SUPERSEDED, RETIRED }
