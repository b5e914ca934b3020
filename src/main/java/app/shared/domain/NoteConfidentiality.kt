/*
 * Serializable four-level note confidentiality, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class NoteConfidentiality { PUBLIC, INTERNAL, CONFIDENTIAL, RESTRICTED }
