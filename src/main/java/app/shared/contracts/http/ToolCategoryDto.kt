package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * Tool categories such as GIT or EXECUTION, sent by constant name.
 */
@Serializable
enum class ToolCategoryDto { GIT, REPOSITORY_AND_FILESYSTEM, EXECUTION, DOCUMENTATION }
