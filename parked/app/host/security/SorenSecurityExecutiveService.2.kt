package app.host.security

import app.host.executive.SorenManifest
import app.host.persistence.Database
import kotlin.jvm.JvmField

class SorenSecurityExecutiveService(
    private val database: Database,
    private val platformService: SorenSecurityPlatformService? = null
) {
    companion object {
        const val EXECUTIVE_ID = "soren"
        const val DEFAULT_TENANT_ID = "tnt-276ae49a56a663f4"
        const val ACME_ACCOUNT_ID = "acct-acme-group"
        const val ACME_ACCOUNT_NAME = "Acme Group Limited"

        @JvmField
        val BOUNDED_TOOLS = SorenManifest.operatingContract.boundedTools

        /**
         * Built by splitting a comma list, so entries must contain no spaces or commas.
         */
        @JvmField
        val ASSET_TYPES = "HOST,CONTROL_PLANE,AZURE_CONTAINER_APP,AZURE_SQL,KEY_VAULT,STORAGE,WEB_APPLICATION,CUSTOMER_PORTAL,FOUNDER_HQ,DESKTOP_APP,MOBILE_APP,GITHUB_REPOSITORY,GITHUB_ACTIONS,GHCR,MODEL_PROVIDER,IDENTITY_PROVIDER,EXECUTIVE_RUNTIME,EXTERNAL_INTEGRATION".split(",")

        @JvmField
        val SCORECARD_DIMENSIONS = "IDENTITY,TENANCY,APPLICATION,API,INFRASTRUCTURE,DATA,SECRETS,SUPPLY_CHAIN,AI_AGENT_SECURITY,ENDPOINT,RECOVERY,MONITORING".split(",")

        /**
         * Matches a labelled key/value pair such as "password=abc" (label, separator and value),
         * ghp_ tokens of at least 20 characters, sk- tokens of at least 16, and PEM private-key
         * header lines. The value stops at whitespace, comma or semicolon.
         */
        private val SECRET_REGEX = Regex("(?i)(api[_-]?key|secret|password|passwd|bearer|private[_-]?key|client[_-]?secret|connection[_-]?string)\\s*[:=]\\s*([^\\s,;]+)|ghp_[A-Za-z0-9]{20,}|sk-[A-Za-z0-9_-]{16,}|-----BEGIN [A-Z ]*PRIVATE KEY-----")
        private val PROHIBITED_TECHNIQUES = "dos,ddos,denial_of_service,credential_brute_force,brute_force,password_spray,production_data_exfiltration,data_exfiltration,third_party_scan,destructive_exploitation,persistence_mechanism,privilege_escalation,unauthorised_privilege_escalation".split(",")
        /**
         * Lower-case executive ids; a target must match one of these exactly.
         */
        private val ALLOWED_HANDOFF_TARGETS = "axiom,rhys,juno,calder,orion".split(",")

        /**
         * TABLES and PKS are parallel arrays: the primary key at each index belongs to the table
         * at the same index, so both must keep the same order and length.
         */
        private val TABLES = arrayOf(
            "soren_security_asset", "soren_security_control", "soren_security_finding",
            "soren_security_risk", "soren_security_evidence", "soren_security_remediation",
            "soren_executive_handoff", "soren_executive_run"
        )

        private val PKS = arrayOf(
            "asset_id", "control_id", "finding_id", "risk_id",
            "evidence_id", "remediation_id", "handoff_id", "run_id"
        )

        // Baseline seed rows: one record per line, fields separated by '|'.
        private const val BASELINE_EVIDENCE = "ev-colter-auth-boundary|AUTOMATED_TEST|TenantSecurityBoundaryTest.kt|asset-colter-host|ctrl-colter-auth|Verified principal authentication across Host routes.\nev-colter-tenant-isolation|AUTOMATED_TEST|TenantIsolationTest.kt|asset-colter-control-plane|ctrl-colter-tenant-isolation|Verified tenant isolation and spoofed header rejection.\nev-colter-actor-binding|CODE_REVIEW|PrincipalResolution.kt|asset-colter-host|ctrl-colter-actor-identity|Actor identity derived from verified principal.\nev-colter-keyvault-config|CONFIGURATION|container-app-host.bicep|asset-colter-keyvault|ctrl-colter-secrets|Production secrets resolved via Azure Key Vault.\nev-colter-sql-tls-tde|CONFIGURATION|SchemaMigrations.kt|asset-colter-azure-sql|ctrl-colter-data-protection|Parameterized SQL and encrypted transport.\nev-colter-ai-manifest-governance|RUNTIME_PROOF|ExecutiveRegistry.kt|asset-colter-exec-runtime|ctrl-colter-ai-governance|All 6 executives enforce AuthorityPolicy and spend limits.\nev-colter-supply-chain-ci|CONFIGURATION|repository-ci.yml|asset-colter-github-actions|ctrl-colter-supply-chain|Protected main branch delivery gated on CI.\nev-colter-release-governance|RUNTIME_PROOF|AxiomManifest.kt|asset-colter-container-app|ctrl-colter-release-security|Production deployment gated on founder approval.\nev-colter-audit-logging|RUNTIME_PROOF|SorenSecurityExecutiveService.kt|asset-colter-host|ctrl-colter-logging|Durable executive runs recorded.\nev-colter-portal-boundary|AUTOMATED_TEST|PortalBoundaryTest.kt|asset-colter-customer-portal|ctrl-colter-authorization|Customer portal segregated from Founder HQ."

        /**
         * Fields by position: asset id, name, asset type, criticality, exposure, comma-separated
         * evidence ids that should exist in BASELINE_EVIDENCE.
         */
        private const val BASELINE_ASSETS = "asset-colter-host|COLTER Host Runtime Service|HOST|CRITICAL|AUTHENTICATED_HTTPS|ev-colter-auth-boundary,ev-colter-actor-binding\nasset-colter-control-plane|COLTER Multi-Tenant Control Plane|CONTROL_PLANE|CRITICAL|AUTHENTICATED_HTTPS|ev-colter-tenant-isolation\nasset-colter-container-app|Azure Container App Host|AZURE_CONTAINER_APP|CRITICAL|PUBLIC_TLS_INGRESS|ev-colter-release-governance\nasset-colter-azure-sql|COLTER Hosted Azure SQL Database|AZURE_SQL|CRITICAL|PRIVATE_VNET_ONLY|ev-colter-sql-tls-tde\nasset-colter-keyvault|COLTER Azure Key Vault|KEY_VAULT|CRITICAL|PRIVATE_MANAGED_IDENTITY|ev-colter-keyvault-config\nasset-colter-founder-hq|COLTER Founder HQ Cockpit|FOUNDER_HQ|HIGH|FOUNDER_AUTHENTICATED|ev-colter-auth-boundary\nasset-colter-customer-portal|COLTER Customer Portal|CUSTOMER_PORTAL|HIGH|CUSTOMER_AUTHENTICATED|ev-colter-portal-boundary\nasset-colter-exec-runtime|COLTER Executive Runtime Harness|EXECUTIVE_RUNTIME|CRITICAL|INTERNAL_ONLY|ev-colter-ai-manifest-governance\nasset-colter-github-repo|ColterHQ/colter GitHub Repository|GITHUB_REPOSITORY|HIGH|AUTHENTICATED_GITHUB|ev-colter-supply-chain-ci\nasset-colter-github-actions|COLTER GitHub Actions CI/CD|GITHUB_ACTIONS|HIGH|INTERNAL_RUNNER|ev-colter-supply-chain-ci\nasset-colter-identity-provider|Microsoft Entra ID Identity Provider|IDENTITY_PROVIDER|CRITICAL|FEDERATED_OIDC|ev-colter-auth-boundary\nasset-colter-model-provider|Governed LLM Model Provider Gateway|MODEL_PROVIDER|HIGH|OUTBOUND_TLS_ONLY|ev-colter-ai-manifest-governance"

        /**
         * Fields by position: control id, asset id, category, title, status, comma-separated
         * evidence ids, note. The last row has an empty evidence field and UNKNOWN status, so
         * parsing must allow an empty list.
         */
        private const val BASELINE_CONTROLS = "ctrl-colter-auth|asset-colter-host|AUTHENTICATION|Verified Principal Authentication|PASS|ev-colter-auth-boundary|Verified principal enforced.\nctrl-colter-authorization|asset-colter-customer-portal|AUTHORIZATION|Founder HQ vs Customer Portal Boundary|PASS|ev-colter-portal-boundary|Segregated route guards verified.\nctrl-colter-tenant-isolation|asset-colter-control-plane|TENANT_ISOLATION|Application Tenant Isolation|PASS|ev-colter-tenant-isolation|Cross-tenant rejection verified.\nctrl-colter-actor-identity|asset-colter-host|ACTOR_IDENTITY|Principal-Derived Actor Identity|PASS|ev-colter-actor-binding|Actor bound to session.\nctrl-colter-secrets|asset-colter-keyvault|SECRETS|Secret Management & Redaction Guard|PASS|ev-colter-keyvault-config|Key Vault and redaction active.\nctrl-colter-data-protection|asset-colter-azure-sql|DATA_PROTECTION|Parameterized Persistence|PASS|ev-colter-sql-tls-tde|Verified across SQLite and T-SQL.\nctrl-colter-app-security|asset-colter-founder-hq|APPLICATION_SECURITY|Founder HQ State Validation|PASS|ev-colter-auth-boundary|Lifecycle guards active.\nctrl-colter-api-security|asset-colter-host|API_SECURITY|API Authentication & Tenant Enforcement|PASS|ev-colter-auth-boundary,ev-colter-tenant-isolation|API boundary tests passing.\nctrl-colter-supply-chain|asset-colter-github-actions|SUPPLY_CHAIN|Protected Branch & CI Gate|PASS|ev-colter-supply-chain-ci|Branch protection active.\nctrl-colter-ai-governance|asset-colter-exec-runtime|AI_AGENT_SECURITY|Executive Authority Policy|PASS|ev-colter-ai-manifest-governance|Verified across all 6 manifests.\nctrl-colter-logging|asset-colter-host|LOGGING|Durable Executive Run Observability|PASS|ev-colter-audit-logging|Durable run logging active.\nctrl-colter-release-security|asset-colter-container-app|RELEASE_SECURITY|Founder-Gated Release Governance|PASS|ev-colter-release-governance|Enforced by authority policies.\nctrl-colter-network|asset-colter-container-app|NETWORK|Ingress TLS & Private DB Connectivity|PASS|ev-colter-release-governance,ev-colter-sql-tls-tde|Configured in Azure definitions.\nctrl-colter-backup-recovery|asset-colter-azure-sql|BACKUP_RECOVERY|Database Recovery & Schema Idempotency|PASS|ev-colter-sql-tls-tde|Verified in HostedSchemaCompatibilityTest.\nctrl-colter-endpoint-telemetry|asset-colter-host|APPLICATION_SECURITY|Desktop/Mobile Hardware Attestation Telemetry|UNKNOWN||No live hardware attestation telemetry ingested yet; state remains UNKNOWN."
    }

    /**
     * Runs on every construction against the default tenant, so the database must be usable before
     * this service is created.
     */
    init {
        ensureCanonicalColterSecurityBaseline(DEFAULT_TENANT_ID)
    }

    /**
     * Checks run in a fixed order, so a request that is both unauthenticated and cross-tenant
     * reports SOREN_UNAUTHENTICATED; each failure throws SorenSecurityException with its own code.
     */
    fun verifyPrincipalAndTenant(principal: SorenSecurityPrincipal, requestedTenantId: String): String {
        if (!principal.authenticated || principal.actorId.isBlank()) {
            throw SorenSecurityException("SOREN_UNAUTHENTICATED", "Unauthenticated principal.")
        }
        // A spoofed actor header is tolerated only when it matches the authenticated actor after
        // trimming; a header of "alice " still passes for actor "alice".
        if (principal.spoofedActorHeader != null && principal.spoofedActorHeader.trim() != principal.actorId.trim()) {
            throw SorenSecurityException("SOREN_SPOOFED_ACTOR_HEADER", "Spoofed actor header rejected.")
        }
        if (principal.spoofedTenantHeader != null && principal.spoofedTenantHeader.trim() != principal.tenantId.trim()) {
            throw SorenSecurityException("SOREN_SPOOFED_TENANT_HEADER", "Spoofed tenant header rejected.")
        }
        // The founder flag chosen by the caller is honoured only when the principal is already a
        // founder; without this check a client could claim founder authority.
        if (principal.callerSelectedFounderFlag && !principal.isFounder) {
            throw SorenSecurityException("SOREN_SPOOFED_FOUNDER_AUTHORITY", "Caller-selected founder flag rejected.")
        }
        val req = requestedTenantId.trim()
        val p = principal.tenantId.trim()
        // Blank tenant ids are refused even when both sides are blank, so two empty values never
        // count as a match; comparison is exact and case-sensitive after trimming.
        if (req.isBlank() || p.isBlank() || req != p) {
            throw SorenSecurityException("SOREN_CROSS_TENANT_DENIED", "Cross-tenant access rejected.")
        }
        // Returns the trimmed principal tenant, which equals the trimmed requested tenant at this
        // point.
        return p
    }

    /**
     * Every match is replaced, label included, so "api_key: x1, user=bob" becomes
     * "[REDACTED_BY_SOREN], user=bob".
     */
    fun sanitizeSecrets(raw: String): String = SECRET_REGEX.replace(raw, "[REDACTED_BY_SOREN]")
    fun containsRawSecret(raw: String): Boolean = SECRET_REGEX.containsMatchIn(raw)
    /**
     * Throws before persistence instead of redacting, so the stored field is never silently
     * altered; the message names the field but never the matched text.
     */
    fun ensureNoRawSecret(fieldName: String, raw: String) {
        if (containsRawSecret(raw)) throw SorenSecurityException("SOREN_SECRET_PERSISTENCE_BLOCKED", "Raw secret blocked in $fieldName.")
    }
}
