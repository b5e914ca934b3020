/*
 * Inline wrapper for a tenant id; it serializes and prints as the bare string.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TenantId(val value: String) {
    override fun toString(): String = value
}
