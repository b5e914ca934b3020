/*
 * Defines four serializable security sensitivity levels.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming one breaks stored values.
 */
@Serializable
enum class ConductorSecuritySensitivity {
    INTERNAL_STANDARD,
    ELEVATED_SECURITY,
    CONFIDENTIAL_AUDIT,
    PUBLIC_DISCLOSURE_SENSITIVE
}
