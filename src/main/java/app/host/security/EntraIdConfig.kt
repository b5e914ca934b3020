package app.host.security

/**
 * Where an API's bearer tokens come from and what they must carry: issuer, audience and, when
 * set, the delegated scope (`scp`) and the browser client (`azp`) that requested them. Read from
 * `<PREFIX>_TENANT_ID`, `_AUDIENCE`, `_AUTHORITY` (default the Entra v2.0 authority of the tenant),
 * `_ISSUER` (default the authority), `_SCOPE` and `_AUTHORIZED_PARTY`.
 */
data class EntraIdConfig(
    val tenantId: String,
    val audience: String,
    val authority: String,
    val issuer: String,
    val requiredScope: String? = null,
    val requiredAuthorizedParty: String? = null,
) {
    val metadataUrl: String get() = authority.trimEnd('/') + "/.well-known/openid-configuration"

    companion object {
        /** The founder HQ and runtime API issuer. */
        fun fromEnv(env: Map<String, String> = System.getenv()): EntraIdConfig? = fromPrefix(env, "COLTER_ENTRA")

        /** The customer portal API issuer, registered apart from the staff and founder ones. */
        fun fromCustomerPortalEnv(env: Map<String, String> = System.getenv()): EntraIdConfig? =
            fromPrefix(env, "COLTER_CUSTOMER_PORTAL_ENTRA")

        /** The staff control-plane issuer. */
        fun fromStaffControlPlaneEnv(env: Map<String, String> = System.getenv()): EntraIdConfig? =
            fromPrefix(env, "COLTER_STAFF_ENTRA")

        // Without a tenant and an audience nothing can be validated, so the issuer is not configured.
        private fun fromPrefix(env: Map<String, String>, prefix: String): EntraIdConfig? {
            // Blank or whitespace-only variables count as unset, so they fall back to the defaults
            // below or leave the issuer unconfigured.
            fun value(name: String) = env["${prefix}_$name"]?.trim()?.takeIf { it.isNotEmpty() }
            val tenantId = value("TENANT_ID") ?: return null
            val audience = value("AUDIENCE") ?: return null
            // Trailing slashes are trimmed so the default issuer equals the authority without one:
            // ".../v2.0/" becomes ".../v2.0".
            val authority = (value("AUTHORITY") ?: "https://login.microsoftonline.com/$tenantId/v2.0").trimEnd('/')
            // An authority that is present but not https fails start-up with
            // IllegalArgumentException instead of returning null.
            require(authority.startsWith("https://")) { "${prefix}_AUTHORITY must be an https URL" }
            return EntraIdConfig(
                tenantId = tenantId,
                audience = audience,
                authority = authority,
                issuer = value("ISSUER") ?: authority,
                requiredScope = value("SCOPE"),
                requiredAuthorizedParty = value("AUTHORIZED_PARTY"),
            )
        }
    }
}
