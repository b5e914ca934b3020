/*
 * Reads the Founder HQ owner-seat settings from an environment map, trims and validates them, and
 * builds one immutable config. isConfigured is a cheap presence check, fromEnvOrNull turns an
 * absent or invalid setup into null, and fromEnv does the full validation. fromEnv throws
 * HostedIdentityConfigurationException with a stable code for each problem. Both Entra ids pass
 * through canonicalUuid, so later equality checks compare a single spelling.
 */
package app.host.security

import java.util.UUID

/**
 * Env-driven Founder HQ owner-seat config. [fromEnv] reads from an injectable [Map] that defaults
 * to the process environment.
 */
data class FounderHqMembershipConfig(
    val applicationTenantId: String,
    val applicationTenantDisplayName: String,
    val entraTenantId: String,
    val ownerObjectId: String,
    val ownerDisplayName: String,
) {
    companion object {
        /**
         * Either the tenant id or the owner object id being non-blank counts as configured, so
         * setting only one of them still makes fromEnvOrNull attempt a full parse.
         */
        fun isConfigured(env: Map<String, String> = System.getenv()): Boolean =
            !env["COLTER_FOUNDER_HQ_TENANT_ID"].isNullOrBlank() ||
                !env["COLTER_FOUNDER_HQ_OWNER_OBJECT_ID"].isNullOrBlank()

        fun fromEnvOrNull(env: Map<String, String> = System.getenv()): FounderHqMembershipConfig? =
            if (!isConfigured(env)) {
                null
            } else {
                // runCatching swallows every failure from fromEnv, so a partly set or malformed
                // environment yields null just as an empty one does.
                runCatching { fromEnv(env) }.getOrNull()
            }

        fun fromEnv(env: Map<String, String> = System.getenv()): FounderHqMembershipConfig {
            val applicationTenantId =
                env["COLTER_FOUNDER_HQ_TENANT_ID"]?.trim()?.takeIf { it.isNotEmpty() }
                    ?: throw HostedIdentityConfigurationException(
                        "FOUNDER_HQ_MEMBERSHIP_TENANT_NOT_CONFIGURED",
                        "Hosted Founder HQ application tenant is not configured",
                    )
            // Only the one fixed tenant id is accepted; any other non-blank value fails with the
            // mismatch code rather than the not-configured code.
            if (applicationTenantId != "colter-hq") {
                throw HostedIdentityConfigurationException(
                    "FOUNDER_HQ_MEMBERSHIP_TENANT_MISMATCH",
                    "Hosted Founder HQ application tenant must be colter-hq",
                )
            }
            val entraTenantId =
                canonicalUuid(
                    env["COLTER_ENTRA_TENANT_ID"],
                    "FOUNDER_HQ_ENTRA_TENANT_INVALID",
                    "Hosted Founder HQ Entra tenant id is invalid",
                )
            val ownerObjectId =
                canonicalUuid(
                    env["COLTER_FOUNDER_HQ_OWNER_OBJECT_ID"],
                    "FOUNDER_HQ_OWNER_OBJECT_ID_INVALID",
                    "Hosted Founder HQ owner object id is invalid",
                )
            // Display names are optional: a missing or all-whitespace value falls back to the
            // literal default.
            val applicationTenantDisplayName =
                env["COLTER_FOUNDER_HQ_TENANT_DISPLAY_NAME"]?.trim()?.takeIf { it.isNotEmpty() } ?: "Colter HQ"
            val ownerDisplayName =
                env["COLTER_FOUNDER_HQ_OWNER_DISPLAY_NAME"]?.trim()?.takeIf { it.isNotEmpty() } ?: "Founder HQ Owner"
            return FounderHqMembershipConfig(
                applicationTenantId = applicationTenantId,
                applicationTenantDisplayName = applicationTenantDisplayName,
                entraTenantId = entraTenantId,
                ownerObjectId = ownerObjectId,
                ownerDisplayName = ownerDisplayName,
            )
        }

        /**
         * Missing, blank and unparsable input all raise the same caller-supplied code and message.
         * Parsing and then re-printing gives java.util.UUID's lowercase form, so "
         * 1B4E28BA-2FA1-11D2-883F-0016D3CCA427 " becomes "1b4e28ba-2fa1-11d2-883f-0016d3cca427",
         * and ids stored and compared elsewhere match whatever the input case.
         */
        private fun canonicalUuid(
            value: String?,
            code: String,
            message: String,
        ): String {
            val raw = value?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw HostedIdentityConfigurationException(code, message)
            return try {
                UUID.fromString(raw).toString()
            } catch (e: IllegalArgumentException) {
                throw HostedIdentityConfigurationException(code, message)
            }
        }
    }
}
