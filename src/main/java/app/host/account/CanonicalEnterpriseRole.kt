/*
 * Maps the role strings the control plane sends onto four canonical enterprise roles and answers
 * organisation-store permission checks from them. Every helper goes through from, so the checks
 * accept any casing, padding, hyphen or space variant of a listed alias.
 */
package app.host.account

/** Enterprise workspace roles, with the aliases the control plane may send for them. */
enum class CanonicalEnterpriseRole(val displayName: String, private val aliases: Set<String>) {
    OWNER("Owner", setOf("OWNER", "ACCOUNT_OWNER", "ORGANISATION_OWNER", "ORGANIZATION_OWNER")),
    ENTERPRISE_ADMIN("Enterprise admin", setOf("ENTERPRISE_ADMIN", "ADMIN", "ORG_ADMIN", "ORGANISATION_ADMIN", "ORGANIZATION_ADMIN")),
    AI_ADMIN("AI admin", setOf("AI_ADMIN")),
    MEMBER("Member", setOf("MEMBER", "ENTERPRISE_MEMBER", "USER")),
    ;

    companion object {
        fun from(raw: String?): CanonicalEnterpriseRole? {
            // For example " org-admin " becomes ORG_ADMIN and resolves to ENTERPRISE_ADMIN. A null
            // input, or one matching no alias, gives null.
            val key = raw?.trim()?.uppercase()?.replace('-', '_')?.replace(' ', '_') ?: return null
            return entries.firstOrNull { key in it.aliases }
        }

        fun isValidRole(raw: String?): Boolean = from(raw) != null

        /** The canonical name, or the raw value unchanged when it names no known role. */
        fun normalizeOrEcho(raw: String): String = from(raw)?.name ?: raw

        fun displayNameFor(raw: String): String = from(raw)?.displayName ?: raw

        fun canPurchaseOrganisationStoreProducts(raw: String?): Boolean = from(raw) in setOf(OWNER, ENTERPRISE_ADMIN)

        fun canRefundRevokeOrganisationStoreProducts(raw: String?): Boolean = from(raw) in setOf(OWNER, ENTERPRISE_ADMIN)

        /**
         * Seat management also admits AI_ADMIN, while purchase and refund need OWNER or
         * ENTERPRISE_ADMIN. Null or unknown roles get false.
         */
        fun canManageOrganisationStoreSeats(raw: String?): Boolean = from(raw) in setOf(OWNER, ENTERPRISE_ADMIN, AI_ADMIN)
    }
}
