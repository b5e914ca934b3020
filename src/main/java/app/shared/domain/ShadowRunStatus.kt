/*
 * States of a shadow run: running, or finished as completed or failed.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ShadowRunStatus { RUNNING, COMPLETED, FAILED }
