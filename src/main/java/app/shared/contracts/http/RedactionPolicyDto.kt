/*
 * Redaction policies, ranging from none through secret redaction and hash-only storage to
 * prohibited.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RedactionPolicyDto { NONE, REDACT_SECRETS, STORE_HASH_ONLY, PROHIBITED }
