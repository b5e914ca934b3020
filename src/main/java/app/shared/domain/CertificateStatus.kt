/*
 * Serializable certificate status: active, suspended, revoked or expired.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CertificateStatus { ACTIVE, SUSPENDED, REVOKED, EXPIRED }
