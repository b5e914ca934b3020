/*
 * Wraps a provider's pagination cursor in an opaque token bound to a tenant, connection and
 * capability. decode returns the provider cursor only when all three match the caller's values.
 */
package app.host.module.connector

import app.shared.domain.Id
import app.shared.domain.TenantId
import java.nio.charset.StandardCharsets
import java.util.Base64

object PaginationCursor {
    private const val VERSION = "v1"
    private const val SEP = "¦"

    fun encode(tenantId: TenantId, connectionId: Id, capabilityKey: String, providerCursor: String): String {
        val raw = listOf(VERSION, tenantId.value, connectionId.value, capabilityKey, providerCursor).joinToString(SEP)
        // URL-safe Base64 without padding keeps the token free of characters that need escaping in
        // URLs.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Any decoding failure, wrong version or mismatched binding yields null. So does a provider
     * cursor that is empty or contains SEP, because that changes the part count.
     */
    fun decode(raw: String, tenantId: TenantId, connectionId: Id, capabilityKey: String): String? {
        val decoded = try {
            String(Base64.getUrlDecoder().decode(raw), StandardCharsets.UTF_8)
        } catch (e: Throwable) { return null }

        val parts = decoded.split(SEP)
        if (parts.size != 5) return null
        if (parts[0] != VERSION) return null
        if (parts[1] != tenantId.value) return null
        if (parts[2] != connectionId.value) return null
        if (parts[3] != capabilityKey) return null
        return parts[4].takeIf { it.isNotEmpty() }
    }
}
