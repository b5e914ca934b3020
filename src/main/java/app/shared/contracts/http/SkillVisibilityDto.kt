/*
 * Visibility levels PRIVATE, WORKSPACE and PUBLIC, sent by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SkillVisibilityDto { PRIVATE, WORKSPACE, PUBLIC }
