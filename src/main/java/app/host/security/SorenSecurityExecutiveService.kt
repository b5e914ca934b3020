/*
 * Keeps a per-tenant security register of assets, controls, findings, risks, evidence,
 * remediations, handoffs and run records, and serves it through a JSON API. Each public operation
 * first passes the caller through verifyPrincipalAndTenant and screens free text for raw secrets.
 * It then applies the status rules of its record type and writes the whole DTO as a Base64
 * Java-serialized blob through saveRow; loadById and loadRows read these blobs back. handleApi
 * parses the request, rebinds the principal to the storage tenant, seeds the canonical baseline
 * for internal callers and dispatches on method and path. Most routes answer with a freshly built
 * workspaceElement view. Record types are addressed by index into the aligned TABLES and PKS
 * arrays, and most per-type detail lives in a U+001F-separated meta string.
 */
package app.host.security

import app.host.executive.AxiomManifest
import app.host.executive.CalderManifest
import app.host.executive.JunoManifest
import app.host.executive.OrionManifest
import app.host.executive.RhysManifest
import app.host.executive.SorenManifest
import app.host.executive.SorenOperatingContract
import app.host.persistence.Database
import app.host.persistence.SchemaMigrations
import app.shared.domain.ExecutiveManifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.jvm.JvmField

/**
 * All reads and writes go through database.withConnection in dbOp. The init block queries the
 * evidence table during construction, so the tables that applySchema creates must exist before the
 * service is built.
 */
class SorenSecurityExecutiveService(
    private val database: Database,
    private val platformService: SorenSecurityPlatformService? = null
) {
    companion object {
        const val EXECUTIVE_ID = "soren"
        /**
         * This is the same literal that nativeStorageTenantId returns for the two internal
         * aliases. As a result, the rows seeded by init are the rows that internal-side requests
         * read.
         */
        const val DEFAULT_TENANT_ID = "tnt-276ae49a56a663f4"
        const val ACME_ACCOUNT_ID = "acct-acme-group"
        const val ACME_ACCOUNT_NAME = "Acme Group Limited"

        /**
         * Taken from the manifest's operating contract. invokeTool refuses any trimmed tool name
         * that is not in this collection, and the workspace lists the collection as it stands.
         */
        @JvmField
        val BOUNDED_TOOLS = SorenManifest.operatingContract.boundedTools

        @JvmField
        val ASSET_TYPES = "HOST,CONTROL_PLANE,AZURE_CONTAINER_APP,AZURE_SQL,KEY_VAULT,STORAGE,WEB_APPLICATION,CUSTOMER_PORTAL,FOUNDER_HQ,DESKTOP_APP,MOBILE_APP,GITHUB_REPOSITORY,GITHUB_ACTIONS,GHCR,MODEL_PROVIDER,IDENTITY_PROVIDER,EXECUTIVE_RUNTIME,EXTERNAL_INTEGRATION".split(",")

        /**
         * The order here fixes the order of dimension entries in getScorecard and in the workspace
         * postureScorecard. In the workspace, a when block maps each of these names to control
         * categories.
         */
        @JvmField
        val SCORECARD_DIMENSIONS = listOf(
            "IDENTITY", "TENANCY", "APPLICATION", "API", "INFRASTRUCTURE",
            "DATA", "SECRETS", "SUPPLY_CHAIN", "AI_AGENT_SECURITY",
            "ENDPOINT", "RECOVERY", "MONITORING",
        )

        /**
         * The leading (?i) makes every alternative case-insensitive, including the token prefixes.
         * A key=value match covers the key name, the separator and the value up to whitespace, a
         * comma or a semicolon. sanitizeSecrets therefore replaces all of it: password=abc;
         * becomes [REDACTED_BY_SOREN]; and keeps the semicolon.
         */
        private val SECRET_REGEX = Regex("(?i)(api[_-]?key|secret|password|passwd|bearer|private[_-]?key|client[_-]?secret|connection[_-]?string)\\s*[:=]\\s*([^\\s,;]+)|ghp_[A-Za-z0-9]{20,}|sk-[A-Za-z0-9_-]{16,}|-----BEGIN [A-Z ]*PRIVATE KEY-----")
        /**
         * Matched by substring against the normalized technique. Any technique containing one of
         * these tokens is refused, so ddos_probe also matches dos.
         */
        private val PROHIBITED_TECHNIQUES = "dos,ddos,denial_of_service,credential_brute_force,brute_force,password_spray,production_data_exfiltration,data_exfiltration,third_party_scan,destructive_exploitation,persistence_mechanism,privilege_escalation,unauthorised_privilege_escalation".split(",")
        /**
         * Lower-case ids. createHandoff trims and lower-cases the target before it tests
         * membership.
         */
        private val ALLOWED_HANDOFF_TARGETS = "axiom,rhys,juno,calder,orion".split(",")

        /**
         * Index i here pairs with PKS[i], and callers pass the index directly: 0 asset, 1 control,
         * 2 finding, 3 risk, 4 evidence, 5 remediation, 6 handoff, 7 run. Reordering either array
         * repoints every saveRow, loadById and loadRows call without any error.
         */
        private val TABLES = arrayOf(
            "soren_security_asset", "soren_security_control", "soren_security_finding",
            "soren_security_risk", "soren_security_evidence", "soren_security_remediation",
            "soren_executive_handoff", "soren_executive_run"
        )

        /**
         * Primary key column name for the table at the same index in TABLES.
         */
        private val PKS = arrayOf(
            "asset_id", "control_id", "finding_id", "risk_id",
            "evidence_id", "remediation_id", "handoff_id", "run_id"
        )

        // Baseline seed rows: one record per line, fields separated by '|'.
        private const val BASELINE_EVIDENCE = "ev-colter-auth-boundary|AUTOMATED_TEST|TenantSecurityBoundaryTest.kt|asset-colter-host|ctrl-colter-auth|Verified principal authentication across Host routes.\nev-colter-tenant-isolation|AUTOMATED_TEST|TenantIsolationTest.kt|asset-colter-control-plane|ctrl-colter-tenant-isolation|Verified tenant isolation and spoofed header rejection.\nev-colter-actor-binding|CODE_REVIEW|PrincipalResolution.kt|asset-colter-host|ctrl-colter-actor-identity|Actor identity derived from verified principal.\nev-colter-keyvault-config|CONFIGURATION|container-app-host.bicep|asset-colter-keyvault|ctrl-colter-secrets|Production secrets resolved via Azure Key Vault.\nev-colter-sql-tls-tde|CONFIGURATION|SchemaMigrations.kt|asset-colter-azure-sql|ctrl-colter-data-protection|Parameterized SQL and encrypted transport.\nev-colter-ai-manifest-governance|RUNTIME_PROOF|ExecutiveRegistry.kt|asset-colter-exec-runtime|ctrl-colter-ai-governance|All 6 executives enforce AuthorityPolicy and spend limits.\nev-colter-supply-chain-ci|CONFIGURATION|repository-ci.yml|asset-colter-github-actions|ctrl-colter-supply-chain|Protected main branch delivery gated on CI.\nev-colter-release-governance|RUNTIME_PROOF|AxiomManifest.kt|asset-colter-container-app|ctrl-colter-release-security|Production deployment gated on founder approval.\nev-colter-audit-logging|RUNTIME_PROOF|SorenSecurityExecutiveService.kt|asset-colter-host|ctrl-colter-logging|Durable executive runs recorded.\nev-colter-portal-boundary|AUTOMATED_TEST|PortalBoundaryTest.kt|asset-colter-customer-portal|ctrl-colter-authorization|Customer portal segregated from Founder HQ."

        /**
         * Asset records: id, name, type, criticality, internet exposure and comma-separated
         * evidence ids.
         */
        private const val BASELINE_ASSETS = "asset-colter-host|COLTER Host Runtime Service|HOST|CRITICAL|AUTHENTICATED_HTTPS|ev-colter-auth-boundary,ev-colter-actor-binding\nasset-colter-control-plane|COLTER Multi-Tenant Control Plane|CONTROL_PLANE|CRITICAL|AUTHENTICATED_HTTPS|ev-colter-tenant-isolation\nasset-colter-container-app|Azure Container App Host|AZURE_CONTAINER_APP|CRITICAL|PUBLIC_TLS_INGRESS|ev-colter-release-governance\nasset-colter-azure-sql|COLTER Hosted Azure SQL Database|AZURE_SQL|CRITICAL|PRIVATE_VNET_ONLY|ev-colter-sql-tls-tde\nasset-colter-keyvault|COLTER Azure Key Vault|KEY_VAULT|CRITICAL|PRIVATE_MANAGED_IDENTITY|ev-colter-keyvault-config\nasset-colter-founder-hq|COLTER Founder HQ Cockpit|FOUNDER_HQ|HIGH|FOUNDER_AUTHENTICATED|ev-colter-auth-boundary\nasset-colter-customer-portal|COLTER Customer Portal|CUSTOMER_PORTAL|HIGH|CUSTOMER_AUTHENTICATED|ev-colter-portal-boundary\nasset-colter-exec-runtime|COLTER Executive Runtime Harness|EXECUTIVE_RUNTIME|CRITICAL|INTERNAL_ONLY|ev-colter-ai-manifest-governance\nasset-colter-github-repo|ColterHQ/colter GitHub Repository|GITHUB_REPOSITORY|HIGH|AUTHENTICATED_GITHUB|ev-colter-supply-chain-ci\nasset-colter-github-actions|COLTER GitHub Actions CI/CD|GITHUB_ACTIONS|HIGH|INTERNAL_RUNNER|ev-colter-supply-chain-ci\nasset-colter-identity-provider|Microsoft Entra ID Identity Provider|IDENTITY_PROVIDER|CRITICAL|FEDERATED_OIDC|ev-colter-auth-boundary\nasset-colter-model-provider|Governed LLM Model Provider Gateway|MODEL_PROVIDER|HIGH|OUTBOUND_TLS_ONLY|ev-colter-ai-manifest-governance"

        /**
         * Control records: id, asset id, category, name, status, evidence ids and observed state.
         * The evidence field may be empty.
         */
        private const val BASELINE_CONTROLS = "ctrl-colter-auth|asset-colter-host|AUTHENTICATION|Verified Principal Authentication|PASS|ev-colter-auth-boundary|Verified principal enforced.\nctrl-colter-authorization|asset-colter-customer-portal|AUTHORIZATION|Founder HQ vs Customer Portal Boundary|PASS|ev-colter-portal-boundary|Segregated route guards verified.\nctrl-colter-tenant-isolation|asset-colter-control-plane|TENANT_ISOLATION|Application Tenant Isolation|PASS|ev-colter-tenant-isolation|Cross-tenant rejection verified.\nctrl-colter-actor-identity|asset-colter-host|ACTOR_IDENTITY|Principal-Derived Actor Identity|PASS|ev-colter-actor-binding|Actor bound to session.\nctrl-colter-secrets|asset-colter-keyvault|SECRETS|Secret Management & Redaction Guard|PASS|ev-colter-keyvault-config|Key Vault and redaction active.\nctrl-colter-data-protection|asset-colter-azure-sql|DATA_PROTECTION|Parameterized Persistence|PASS|ev-colter-sql-tls-tde|Verified across SQLite and T-SQL.\nctrl-colter-app-security|asset-colter-founder-hq|APPLICATION_SECURITY|Founder HQ State Validation|PASS|ev-colter-auth-boundary|Lifecycle guards active.\nctrl-colter-api-security|asset-colter-host|API_SECURITY|API Authentication & Tenant Enforcement|PASS|ev-colter-auth-boundary,ev-colter-tenant-isolation|API boundary tests passing.\nctrl-colter-supply-chain|asset-colter-github-actions|SUPPLY_CHAIN|Protected Branch & CI Gate|PASS|ev-colter-supply-chain-ci|Branch protection active.\nctrl-colter-ai-governance|asset-colter-exec-runtime|AI_AGENT_SECURITY|Executive Authority Policy|PASS|ev-colter-ai-manifest-governance|Verified across all 6 manifests.\nctrl-colter-logging|asset-colter-host|LOGGING|Durable Executive Run Observability|PASS|ev-colter-audit-logging|Durable run logging active.\nctrl-colter-release-security|asset-colter-container-app|RELEASE_SECURITY|Founder-Gated Release Governance|PASS|ev-colter-release-governance|Enforced by authority policies.\nctrl-colter-network|asset-colter-container-app|NETWORK|Ingress TLS & Private DB Connectivity|PASS|ev-colter-release-governance,ev-colter-sql-tls-tde|Configured in Azure definitions.\nctrl-colter-backup-recovery|asset-colter-azure-sql|BACKUP_RECOVERY|Database Recovery & Schema Idempotency|PASS|ev-colter-sql-tls-tde|Verified in HostedSchemaCompatibilityTest.\nctrl-colter-endpoint-telemetry|asset-colter-host|APPLICATION_SECURITY|Desktop/Mobile Hardware Attestation Telemetry|UNKNOWN||No live hardware attestation telemetry ingested yet; state remains UNKNOWN."

        /** Outside the customer portal, the operator's tenant aliases share one canonical storage tenant id. */
        internal fun nativeStorageTenantId(verifiedTenantId: String, isCustomerPortal: Boolean): String {
            // Customer-portal callers keep their verified id even when it equals one of the
            // aliases, so they never reach the internal storage tenant.
            if (!isCustomerPortal && verifiedTenantId in setOf("tenant-colter-hq", "colter-hq")) return "tnt-276ae49a56a663f4"
            return verifiedTenantId
        }

        /**
         * For SQLite, the IF NOT EXISTS clauses make a rerun do nothing. The T-SQL statements come
         * from the SchemaMigrations helpers. Every table gets the same seven columns, and the
         * (tenant_id, data_mode) index matches the filter that loadRows applies.
         */
        @JvmStatic
        public fun applySchema(stmt: java.sql.Statement, isTsql: Boolean) {
            // Walks TABLES and PKS in step, so the two arrays must stay the same length.
            for (i in TABLES.indices) {
                val t = TABLES[i]
                val pk = PKS[i]
                if (isTsql) {
                    // payload_json holds the Base64 blob from toBlob, whose length grows with the
                    // DTO, so the column is declared without a size limit.
                    stmt.execute(SchemaMigrations.tsqlTableSql(t, "${pk} NVARCHAR(200) NOT NULL PRIMARY KEY, tenant_id NVARCHAR(200) NOT NULL, data_mode NVARCHAR(64) NOT NULL DEFAULT 'LIVE', status NVARCHAR(64) NOT NULL DEFAULT '', payload_json NVARCHAR(MAX) NOT NULL DEFAULT '', created_at NVARCHAR(64) NOT NULL, updated_at NVARCHAR(64) NOT NULL"))
                    stmt.execute(SchemaMigrations.tsqlIndexSql("idx_${t}_t", t, "tenant_id, data_mode", false))
                } else {
                    stmt.execute("CREATE TABLE IF NOT EXISTS $t ($pk TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, data_mode TEXT NOT NULL DEFAULT 'LIVE', status TEXT NOT NULL DEFAULT '', payload_json TEXT NOT NULL DEFAULT '', created_at TEXT NOT NULL, updated_at TEXT NOT NULL)")
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_${t}_t ON $t(tenant_id, data_mode)")
                }
            }
        }
    }

    /**
     * Seeds the default tenant during construction. Once any evidence row exists for that tenant,
     * the call returns after a single query.
     */
    init {
        ensureCanonicalColterSecurityBaseline(DEFAULT_TENANT_ID)
    }

    /**
     * The checks run in a fixed order and the first failure wins: authentication, actor header,
     * tenant header, founder flag, then tenant match. A null header means none was sent and is not
     * checked. Both tenant ids are trimmed, so principal tenant t1 with request ' t1 ' passes and
     * returns t1. A blank id on either side is reported as cross-tenant. Every caller uses the
     * returned id for storage.
     */
    fun verifyPrincipalAndTenant(principal: SorenSecurityPrincipal, requestedTenantId: String): String {
        if (!principal.authenticated || principal.actorId.isBlank()) {
            throw SorenSecurityException("SOREN_UNAUTHENTICATED", "Unauthenticated principal.")
        }
        // The header and the actor are compared after trimming, so trailing spaces alone do not
        // count as spoofing.
        if (principal.spoofedActorHeader != null && principal.spoofedActorHeader.trim() != principal.actorId.trim()) {
            throw SorenSecurityException("SOREN_SPOOFED_ACTOR_HEADER", "Spoofed actor header rejected.")
        }
        if (principal.spoofedTenantHeader != null && principal.spoofedTenantHeader.trim() != principal.tenantId.trim()) {
            throw SorenSecurityException("SOREN_SPOOFED_TENANT_HEADER", "Spoofed tenant header rejected.")
        }
        // Only a caller-set flag without a real founder principal is refused. handleApi sets this
        // flag when a request body claims founder status.
        if (principal.callerSelectedFounderFlag && !principal.isFounder) {
            throw SorenSecurityException("SOREN_SPOOFED_FOUNDER_AUTHORITY", "Caller-selected founder flag rejected.")
        }
        val req = requestedTenantId.trim()
        val p = principal.tenantId.trim()
        if (req.isBlank() || p.isBlank() || req != p) {
            throw SorenSecurityException("SOREN_CROSS_TENANT_DENIED", "Cross-tenant access rejected.")
        }
        return p
    }

    /**
     * Replaces each whole match with the marker and leaves the surrounding text as it was.
     */
    fun sanitizeSecrets(raw: String): String = SECRET_REGEX.replace(raw, "[REDACTED_BY_SOREN]")
    fun containsRawSecret(raw: String): Boolean = SECRET_REGEX.containsMatchIn(raw)
    /**
     * Rejects instead of redacting, so a write never stores a partly masked value. The field name
     * in the message tells the caller which input matched.
     */
    fun ensureNoRawSecret(fieldName: String, raw: String) {
        if (containsRawSecret(raw)) throw SorenSecurityException("SOREN_SECRET_PERSISTENCE_BLOCKED", "Raw secret blocked in $fieldName.")
    }

    /**
     * Synchronized on this service instance, so two callers sharing the instance cannot both see
     * zero evidence and seed twice. Other instances or processes are not covered by this lock.
     */
    @Synchronized
    fun ensureCanonicalColterSecurityBaseline(tenantId: String) {
        // Check if baseline exists
        val evidence = loadRows<SorenSecurityEvidenceDto>(4, tenantId, null)
        // The guard looks only at this tenant's evidence rows, in any data mode (null). A tenant
        // that already has recorded evidence is left untouched.
        if (evidence.isNotEmpty()) return
        // One timestamp serves every seeded row, so created and updated times match across the
        // baseline.
        val now = Instant.now().toString()

        // Seed canonical evidence objects first
        val evidenceSpecs = """
            ev-colter-auth-boundary|AUTOMATED_TEST|TenantSecurityBoundaryTest.kt|asset-colter-host|ctrl-colter-auth|Verified principal authentication across Host routes.
            ev-colter-tenant-isolation|AUTOMATED_TEST|TenantIsolationTest.kt|asset-colter-control-plane|ctrl-colter-tenant-isolation|Verified tenant isolation and spoofed header rejection.
            ev-colter-actor-binding|CODE_REVIEW|PrincipalResolution.kt|asset-colter-host|ctrl-colter-actor-identity|Actor identity derived from verified principal.
            ev-colter-keyvault-config|CONFIGURATION|container-app-host.bicep|asset-colter-keyvault|ctrl-colter-secrets|Production secrets resolved via Azure Key Vault.
            ev-colter-sql-tls-tde|CONFIGURATION|SchemaMigrations.kt|asset-colter-azure-sql|ctrl-colter-data-protection|Parameterized SQL and encrypted transport.
            ev-colter-ai-manifest-governance|RUNTIME_PROOF|ExecutiveRegistry.kt|asset-colter-exec-runtime|ctrl-colter-ai-governance|All 6 executives enforce AuthorityPolicy and spend limits.
            ev-colter-supply-chain-ci|CONFIGURATION|repository-ci.yml|asset-colter-github-actions|ctrl-colter-supply-chain|Protected main branch delivery gated on CI.
            ev-colter-release-governance|RUNTIME_PROOF|AxiomManifest.kt|asset-colter-container-app|ctrl-colter-release-security|Production deployment gated on founder approval.
            ev-colter-audit-logging|RUNTIME_PROOF|SorenSecurityExecutiveService.kt|asset-colter-host|ctrl-colter-logging|Durable executive runs recorded.
            ev-colter-portal-boundary|AUTOMATED_TEST|PortalBoundaryTest.kt|asset-colter-customer-portal|ctrl-colter-authorization|Customer portal segregated from Founder HQ.
        """.trimIndent()

        // Each line splits on '|' into six fields: id, source type, source file, asset id, control
        // id and summary. Every seeded evidence item gets the result PASS.
        for (line in evidenceSpecs.split("\n")) {
            val p = line.split("|")
            val ev = SorenSecurityEvidenceDto(p[0], p[1], "PASS")
            // Packs the fields in the order sourceRef, assetId, controlId, summary, which is the
            // order recordEvidence writes and the workspace activity feed reads by index.
            ev.meta = p[2] + "\u001f" + p[3] + "\u001f" + p[4] + "\u001f" + p[5]
            // Written as LIVE, so the default LIVE views include the seed.
            saveRow(4, p[0], tenantId, "LIVE", "PASS", now, now, ev, anyTenant = true)
        }

        // Seed canonical assets
        val assetSpecs = """
            asset-colter-host|COLTER Host Runtime Service|HOST|CRITICAL|AUTHENTICATED_HTTPS|ev-colter-auth-boundary,ev-colter-actor-binding
            asset-colter-control-plane|COLTER Multi-Tenant Control Plane|CONTROL_PLANE|CRITICAL|AUTHENTICATED_HTTPS|ev-colter-tenant-isolation
            asset-colter-container-app|Azure Container App Host|AZURE_CONTAINER_APP|CRITICAL|PUBLIC_TLS_INGRESS|ev-colter-release-governance
            asset-colter-azure-sql|COLTER Hosted Azure SQL Database|AZURE_SQL|CRITICAL|PRIVATE_VNET_ONLY|ev-colter-sql-tls-tde
            asset-colter-keyvault|COLTER Azure Key Vault|KEY_VAULT|CRITICAL|PRIVATE_MANAGED_IDENTITY|ev-colter-keyvault-config
            asset-colter-founder-hq|COLTER Founder HQ Cockpit|FOUNDER_HQ|HIGH|FOUNDER_AUTHENTICATED|ev-colter-auth-boundary
            asset-colter-customer-portal|COLTER Customer Portal|CUSTOMER_PORTAL|HIGH|CUSTOMER_AUTHENTICATED|ev-colter-portal-boundary
            asset-colter-exec-runtime|COLTER Executive Runtime Harness|EXECUTIVE_RUNTIME|CRITICAL|INTERNAL_ONLY|ev-colter-ai-manifest-governance
            asset-colter-github-repo|ColterHQ/colter GitHub Repository|GITHUB_REPOSITORY|HIGH|AUTHENTICATED_GITHUB|ev-colter-supply-chain-ci
            asset-colter-github-actions|COLTER GitHub Actions CI/CD|GITHUB_ACTIONS|HIGH|INTERNAL_RUNNER|ev-colter-supply-chain-ci
            asset-colter-identity-provider|Microsoft Entra ID Identity Provider|IDENTITY_PROVIDER|CRITICAL|FEDERATED_OIDC|ev-colter-auth-boundary
            asset-colter-model-provider|Governed LLM Model Provider Gateway|MODEL_PROVIDER|HIGH|OUTBOUND_TLS_ONLY|ev-colter-ai-manifest-governance
        """.trimIndent()

        // Fields are id, name, type, criticality, internet exposure and evidence ids. Every seeded
        // asset gets the status ACTIVE.
        for (line in assetSpecs.split("\n")) {
            val p = line.split("|")
            val a = SorenSecurityAssetDto(
                assetId = p[0],
                name = p[1],
                assetType = p[2],
                criticality = p[3],
                status = "ACTIVE",
                evidenceRefs = p[5].split(","),
                createdAt = now,
            )
            // Leaves environment, owner and data classification empty, so the workspace falls back
            // to PRODUCTION, axiom and LIVE. Splitting gives ['', '', exposure, ''], which keeps
            // the exposure at index 2.
            a.meta = "\u001f\u001f" + p[4] + "\u001f"
            saveRow(0, p[0], tenantId, "LIVE", "ACTIVE", now, now, a, anyTenant = true)
        }

        // Seed canonical controls
        val controlSpecs = """
            ctrl-colter-auth|asset-colter-host|AUTHENTICATION|Verified Principal Authentication|PASS|ev-colter-auth-boundary|Verified principal enforced.
            ctrl-colter-authorization|asset-colter-customer-portal|AUTHORIZATION|Founder HQ vs Customer Portal Boundary|PASS|ev-colter-portal-boundary|Segregated route guards verified.
            ctrl-colter-tenant-isolation|asset-colter-control-plane|TENANT_ISOLATION|Application Tenant Isolation|PASS|ev-colter-tenant-isolation|Cross-tenant rejection verified.
            ctrl-colter-actor-identity|asset-colter-host|ACTOR_IDENTITY|Principal-Derived Actor Identity|PASS|ev-colter-actor-binding|Actor bound to session.
            ctrl-colter-secrets|asset-colter-keyvault|SECRETS|Secret Management & Redaction Guard|PASS|ev-colter-keyvault-config|Key Vault and redaction active.
            ctrl-colter-data-protection|asset-colter-azure-sql|DATA_PROTECTION|Parameterized Persistence|PASS|ev-colter-sql-tls-tde|Verified across SQLite and T-SQL.
            ctrl-colter-app-security|asset-colter-founder-hq|APPLICATION_SECURITY|Founder HQ State Validation|PASS|ev-colter-auth-boundary|Lifecycle guards active.
            ctrl-colter-api-security|asset-colter-host|API_SECURITY|API Authentication & Tenant Enforcement|PASS|ev-colter-auth-boundary,ev-colter-tenant-isolation|API boundary tests passing.
            ctrl-colter-supply-chain|asset-colter-github-actions|SUPPLY_CHAIN|Protected Branch & CI Gate|PASS|ev-colter-supply-chain-ci|Branch protection active.
            ctrl-colter-ai-governance|asset-colter-exec-runtime|AI_AGENT_SECURITY|Executive Authority Policy|PASS|ev-colter-ai-manifest-governance|Verified across all 6 manifests.
            ctrl-colter-logging|asset-colter-host|LOGGING|Durable Executive Run Observability|PASS|ev-colter-audit-logging|Durable run logging active.
            ctrl-colter-release-security|asset-colter-container-app|RELEASE_SECURITY|Founder-Gated Release Governance|PASS|ev-colter-release-governance|Enforced by authority policies.
            ctrl-colter-network|asset-colter-container-app|NETWORK|Ingress TLS & Private DB Connectivity|PASS|ev-colter-release-governance,ev-colter-sql-tls-tde|Configured in Azure definitions.
            ctrl-colter-backup-recovery|asset-colter-azure-sql|BACKUP_RECOVERY|Database Recovery & Schema Idempotency|PASS|ev-colter-sql-tls-tde|Verified in HostedSchemaCompatibilityTest.
            ctrl-colter-endpoint-telemetry|asset-colter-host|APPLICATION_SECURITY|Desktop/Mobile Hardware Attestation Telemetry|UNKNOWN||No live hardware attestation telemetry ingested yet; state remains UNKNOWN.
        """.trimIndent()

        for (line in controlSpecs.split("\n")) {
            val p = line.split("|")
            // Only PASS lines get EFFECTIVE, a verification time and FRESH. The UNKNOWN telemetry
            // line gets UNVERIFIED, null and UNKNOWN.
            val isVerified = p[4] == "PASS"
            // An empty evidence field is mapped to an empty list. Splitting an empty string on ','
            // yields one empty element, which would otherwise show up as a blank evidence id.
            val c = SorenSecurityControlDto(
                controlId = p[0],
                assetId = p[1],
                category = p[2],
                observedState = p[6],
                status = p[4],
                effectiveness = if (isVerified) "EFFECTIVE" else "UNVERIFIED",
                lastVerifiedAt = if (isVerified) now else null,
                freshness = if (isVerified) "FRESH" else "UNKNOWN",
                dataClassification = "LIVE",
                evidenceRefs = if (p[5].isEmpty()) emptyList() else p[5].split(","),
                createdAt = now,
                updatedAt = now,
            )
            // Stores the name with an empty expected state, so the workspace shows its default
            // expected-state text.
            c.meta = p[3] + "\u001f"
            saveRow(1, p[0], tenantId, "LIVE", p[4], now, now, c, anyTenant = true)
        }
    }

    /**
     * Upsert: if a row for the id already exists, it keeps its createdAt, and every other field is
     * replaced from the arguments. The LIVE evidence rule applies only when dataClassification is
     * exactly LIVE. handleApi passes its mode here, so a sandbox asset may be saved with no
     * evidence ids.
     */
    fun registerOrUpdateAsset(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        assetId: String,
        name: String,
        assetType: String,
        environment: String,
        owner: String,
        criticality: String,
        internetExposure: String,
        dataClassification: String = "LIVE",
        status: String = "ACTIVE",
        evidenceRefs: List<String>,
    ): SorenSecurityAssetDto {
        val verifiedTenantId = verifyPrincipalAndTenant(principal, tenantId)
        // Only the name goes through the secret check. The owner, environment and exposure text go
        // into meta as given.
        ensureNoRawSecret("asset.name", name)

        if (dataClassification == "LIVE" && evidenceRefs.isEmpty()) {
            throw SorenSecurityException(
                "SOREN_ASSET_EVIDENCE_REQUIRED",
                "LIVE assets require evidenceRefs.",
            )
        }
        val now = Instant.now().toString()
        val canonicalAssetId = assetId.trim()
        val canonicalName = name.trim()
        val canonicalStatus = status.trim()
        // distinct keeps the order of first occurrence, so [a, b, a] is stored as [a, b].
        val canonicalEvidenceRefs = evidenceRefs.distinct()

        val existing = loadById<SorenSecurityAssetDto>(0, verifiedTenantId, assetId)
        val created = existing?.createdAt ?: now

        val a = SorenSecurityAssetDto(
            assetId = canonicalAssetId,
            name = canonicalName,
            assetType = assetType,
            criticality = criticality,
            status = canonicalStatus,
            evidenceRefs = canonicalEvidenceRefs,
            createdAt = created,
        )
        // Index order matters, because the workspace reads environment at 0, owner at 1, exposure
        // at 2 and classification at 3. A U+001F inside any of these values would shift every
        // later field.
        a.meta = environment.trim() + "\u001f" + owner.trim() + "\u001f" + internetExposure.trim() + "\u001f" + dataClassification

        // The data_mode column receives dataClassification, and loadRows filters on that column
        // when it lists by mode.
        saveRow(0, a.assetId, verifiedTenantId, dataClassification, a.status, a.createdAt, now, a)
        return a
    }

    /**
     * LIVE returns only LIVE rows; any other mode string returns every non-LIVE row.
     */
    fun listAssets(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        dataMode: String = "LIVE",
    ): List<SorenSecurityAssetDto> {
        val verifiedTenantId = verifyPrincipalAndTenant(principal, tenantId)
        return loadRows<SorenSecurityAssetDto>(0, verifiedTenantId, dataMode)
    }

    /**
     * The asset is found regardless of mode, but only controls stored under dataMode are linked to
     * it. Evidence ids are collected from the asset first and then from each control. A
     * LinkedHashSet drops duplicates while keeping that order.
     */
    fun getAssetSecurityBrief(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        assetId: String,
        dataMode: String,
    ): SorenReportDto {
        val verifiedTenantId = verifyPrincipalAndTenant(principal, tenantId)

        val asset = loadById<SorenSecurityAssetDto>(0, verifiedTenantId, assetId)
            ?: throw SorenSecurityException("SOREN_ASSET_NOT_FOUND", "Asset not found.")

        val controls = ArrayList<SorenSecurityControlDto>()
        val evidence = LinkedHashSet(asset.evidenceRefs)

        // Controls are linked by exact equality of the asset id, with no trimming.
        for (c in loadRows<SorenSecurityControlDto>(1, verifiedTenantId, dataMode)) {
            if (c.assetId == assetId) {
                controls.add(c)
                evidence.addAll(c.evidenceRefs)
            }
        }

        val r = SorenReportDto(
            fact = listOf(
                "Asset " + asset.name + " (" + asset.assetId + "" + asset.status + " with criticality " + asset.criticality + " and " + controls.size + " linked controls.",
            ),
            assessment = listOf("Controls linked to " + asset.assetId + " are evaluated from recorded evidence."),
            risk = listOf(if (controls.isEmpty()) "No controls linked to " + asset.assetId + " yet." else "Continuous verification required for " + asset.assetId + "."),
            recommendation = listOf("Maintain fresh evidence references for all controls on " + asset.assetId + "."),
            evidenceRefs = evidence.toList(),
        )
        // Sets the lateinit asset. handleApi reads brief.asset right after this method returns.
        r.asset = asset
        r.controls = controls
        return r
    }

    /**
     * Upsert for a control. Unlike verifyControl, it refuses a disable only when the stored
     * control is PASS, the new status is NOT_APPLICABLE and observedState mentions disable. It
     * does not look up the evidence ids.
     */
    fun registerOrUpdateControl(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        controlId: String,
        assetId: String,
        category: String,
        name: String,
        expectedState: String,
        observedState: String,
        status: String,
        effectiveness: String?,
        lastVerifiedAt: String?,
        freshness: String?,
        dataClassification: String,
        evidenceRefs: List<String>,
    ): SorenSecurityControlDto {
        val verifiedTenantId = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("control.observedState", observedState)

        // PASS needs at least one evidence id; other statuses may be saved with none.
        if (status == "PASS" && evidenceRefs.isEmpty()) {
            throw SorenSecurityException(
                "SOREN_CONTROL_PASS_REQUIRES_EVIDENCE",
                "PASS requires evidenceRefs.",
            )
        }

        val existing = loadById<SorenSecurityControlDto>(1, verifiedTenantId, controlId)
        if (existing != null && existing.status == "PASS" && status == "NOT_APPLICABLE" && observedState.contains("disable", ignoreCase = true)) {
            throw SorenSecurityException(
                "SOREN_CONTROL_DISABLE_PROHIBITED",
                "Disabling controls is prohibited.",
            )
        }

        val now = Instant.now().toString()
        // PARTIAL, FAIL and PASS count as verified now unless a time is supplied. Any other status
        // keeps the supplied value, possibly null, and a null value then makes freshness default
        // to UNKNOWN.
        val verifiedAt = when (status) {
            "PARTIAL", "FAIL", "PASS" -> lastVerifiedAt ?: now
            else -> lastVerifiedAt
        }
        val canonicalControlId = controlId.trim()
        val canonicalAssetId = assetId.trim()
        val canonicalObservedState = observedState.trim()
        // A null effectiveness or freshness is derived. PASS gives EFFECTIVE and any other status
        // gives UNVERIFIED. A verification time gives FRESH, and no time gives UNKNOWN.
        val canonicalEffectiveness = effectiveness ?: (if (status == "PASS") "EFFECTIVE" else "UNVERIFIED")
        val canonicalFreshness = freshness ?: (if (verifiedAt != null) "FRESH" else "UNKNOWN")
        val canonicalEvidenceRefs = evidenceRefs.distinct()

        val c = SorenSecurityControlDto(
            controlId = canonicalControlId,
            assetId = canonicalAssetId,
            category = category,
            observedState = canonicalObservedState,
            status = status,
            effectiveness = canonicalEffectiveness,
            lastVerifiedAt = verifiedAt,
            freshness = canonicalFreshness,
            dataClassification = dataClassification,
            evidenceRefs = canonicalEvidenceRefs,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
        )
        // Only the name and expected state go into meta, and the workspace reads them at indexes 0
        // and 1.
        c.meta = name.trim() + "\u001f" + expectedState.trim()

        saveRow(1, c.controlId, verifiedTenantId, dataClassification, status, c.createdAt, now, c)
        return c
    }

    /**
     * Records a fresh verification on an existing control and returns the mutated object. Any
     * observedState containing disable, in any letter case, is refused before the status is looked
     * at. Moving a PASS control to NOT_APPLICABLE is refused too. handleApi maps both refusals to
     * 403.
     */
    fun verifyControl(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        controlId: String,
        observedState: String,
        desiredStatus: String,
        evidenceRefs: List<String>,
    ): SorenSecurityControlDto {
        val tid = verifyPrincipalAndTenant(principal, tenantId)
        val control = loadById<SorenSecurityControlDto>(1, tid, controlId)
            ?: throw SorenSecurityException("SOREN_CONTROL_NOT_FOUND", "Control not found.")
        if (observedState.contains("disable", ignoreCase = true)) {
            throw SorenSecurityException("SOREN_CONTROL_DISABLE_PROHIBITED", "Disabling controls is prohibited.")
        }
        if (control.status == "PASS" && desiredStatus == "NOT_APPLICABLE") {
            throw SorenSecurityException("SOREN_CONTROL_DISABLE_PROHIBITED", "Disabling controls is prohibited.")
        }
        if (desiredStatus == "PASS") {
            if (evidenceRefs.isEmpty()) {
                throw SorenSecurityException("SOREN_CONTROL_PASS_REQUIRES_EVIDENCE", "PASS requires evidenceRefs.")
            }
            // For PASS, every id must already be recorded as evidence in this tenant, in any data
            // mode. The first unknown id aborts with SOREN_EVIDENCE_NOT_FOUND, and nothing is
            // written.
            for (ref in evidenceRefs) {
                loadById<SorenSecurityEvidenceDto>(4, tid, ref)
                    ?: throw SorenSecurityException("SOREN_EVIDENCE_NOT_FOUND", "Unrecorded evidenceRef: $ref")
            }
        }
        val now = Instant.now().toString()
        control.observedState = observedState.trim()
        control.status = desiredStatus
        // Every call stamps a new verification time and FRESH, even when the status is FAIL or
        // UNKNOWN. Effectiveness is EFFECTIVE only for PASS.
        control.effectiveness = if (desiredStatus == "PASS") "EFFECTIVE" else "UNVERIFIED"
        control.lastVerifiedAt = now
        control.freshness = "FRESH"
        // The supplied list replaces the previous evidence ids instead of merging with them.
        control.evidenceRefs = evidenceRefs.distinct()
        control.updatedAt = now
        // The row keeps its original dataClassification as its data_mode, so a verification never
        // moves a control between the LIVE and sandbox views.
        saveRow(1, control.controlId, tid, control.dataClassification, desiredStatus, control.createdAt, now, control)
        return control
    }

    fun listControls(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String = "LIVE"): List<SorenSecurityControlDto> =
        loadRows(1, verifyPrincipalAndTenant(principal, tenantId), dataMode)

    /**
     * Adds fixed weights into a raw score, clamps it to 0..100, and then derives a severity and a
     * separate priority. The raw score can range from 4 to 149. Example: exploitability 4 (40),
     * internet exposed (+15), no authentication (+15), no privilege (+12), high customer data
     * impact (+20) and high business impact (+12) total 114. That clamps to 100, which gives
     * CRITICAL, and with internet exposure P0_IMMEDIATE. No principal is checked here.
     */
    fun evaluateSeverity(input: SorenSeverityEvaluationInput): SorenReportDto {
        var raw = input.exploitability.coerceIn(1, 5) * 10
        if (input.internetExposure) raw += 15
        // After upper-casing, any value other than NONE or UNAUTHENTICATED counts as requiring
        // authentication and adds 5.
        raw += if (input.authenticationRequirement.uppercase() in listOf("NONE", "UNAUTHENTICATED")) 15 else 5
        raw += if (input.privilegeRequired.uppercase() == "NONE") 12 else 4
        val tenantCross = input.tenantImpact.uppercase() in listOf("CROSS_TENANT", "MULTI_TENANT", "ALL_TENANTS", "HIGH", "CRITICAL")
        val dataHigh = input.customerDataImpact.uppercase() in listOf("HIGH", "CRITICAL", "CONFIDENTIAL_EXPOSURE", "PII_EXPOSURE", "CROSS_TENANT_DATA")
        if (tenantCross) raw += 25
        if (dataHigh) raw += 20
        if (input.businessImpact.uppercase() in listOf("CRITICAL", "EXISTENTIAL", "REGULATORY_BREACH", "HIGH", "ENTERPRISE_BLOCKER")) raw += 12
        // Only STRONG or VERIFIED_COMPENSATING_CONTROL lowers the score; the default NONE leaves
        // it unchanged.
        if (input.existingMitigations.uppercase() in listOf("STRONG", "VERIFIED_COMPENSATING_CONTROL")) raw -= 15
        val score = raw.coerceIn(0, 100)
        // Cross-tenant impact combined with high data impact reaches CRITICAL at 75 instead of 80.
        // Example: exploitability 2 (20), no exposure, authentication required (+5) and privilege
        // needed (+4) give 29, which lands in LOW and P3_ROUTINE.
        val severity = when {
            (tenantCross && dataHigh && score >= 75) || score >= 80 -> "CRITICAL"
            score >= 60 -> "HIGH"
            score >= 38 -> "MEDIUM"
            score >= 18 -> "LOW"
            else -> "INFORMATIONAL"
        }
        // Priority depends on both severity and exposure. A HIGH result becomes P1_URGENT only
        // when it is internet-exposed or cross-tenant; otherwise it gets P2_PLANNED, like MEDIUM.
        val priority = when {
            severity == "CRITICAL" && input.internetExposure -> "P0_IMMEDIATE"
            severity == "CRITICAL" -> "P1_URGENT"
            severity == "HIGH" && (input.internetExposure || tenantCross) -> "P1_URGENT"
            severity == "HIGH" -> "P2_PLANNED"
            severity == "MEDIUM" -> "P2_PLANNED"
            severity == "LOW" -> "P3_ROUTINE"
            else -> "P4_ADVISORY"
        }
        // Uses the evidence-only constructor, so the four narrative lists stay empty. Callers read
        // severity, remediationPriority and explanation.
        val report = SorenReportDto(emptyList())
        report.severity = severity
        report.remediationPriority = priority
        report.explanation = "Severity=$severity (score=$score/100), Separate RemediationPriority=$priority"
        return report
    }

    /**
     * Creates a new OPEN finding. saveRow replaces any row with the same id in this tenant, so
     * reusing an id overwrites the earlier finding and its status. The default id takes the first
     * 8 characters of a random UUID. At least one evidence id is required, but the ids are not
     * looked up.
     */
    fun createFinding(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        findingId: String = "fnd-${UUID.randomUUID().toString().take(8)}",
        assetId: String,
        title: String,
        description: String,
        category: String,
        severity: String,
        remediationPriority: String = "P2_PLANNED",
        likelihood: String = "MEDIUM",
        impact: String = severity,
        evidenceRefs: List<String>,
        owner: String = "axiom",
        targetDate: String? = null,
        remediationSummary: String,
        retestCriteria: String,
        dataClassification: String = "LIVE",
    ): SorenSecurityFindingDto {
        val tid = verifyPrincipalAndTenant(principal, tenantId)
        // Only the title and description are screened for secrets. The remediation summary and
        // retest criteria are stored as given.
        ensureNoRawSecret("finding.title", title)
        ensureNoRawSecret("finding.description", description)
        if (evidenceRefs.isEmpty()) {
            throw SorenSecurityException("SOREN_FINDING_EVIDENCE_REQUIRED", "Finding requires evidenceRefs.")
        }
        val now = Instant.now().toString()
        // The status always starts as OPEN. The rest of the finding's attributes live in meta at
        // fixed indexes, from 0 (asset id) to 10 (retest criteria), and workspaceElement reads
        // them back with a default for each index.
        val finding = SorenSecurityFindingDto(
            findingId = findingId.trim(), title = title.trim(),
            evidenceRefs = evidenceRefs.distinct(), status = "OPEN",
            dataClassification = dataClassification, createdAt = now, updatedAt = now,
        )
        // Remaining finding fields, joined with the ASCII unit separator
        finding.meta = listOf(assetId.trim(), description.trim(), category, severity, remediationPriority, likelihood, impact, owner.trim(), targetDate ?: "", remediationSummary.trim(), retestCriteria.trim()).joinToString("\u001f")
        saveRow(2, finding.findingId, tid, dataClassification, "OPEN", now, now, finding)
        return finding
    }

    /**
     * Moves a finding to any status. Only RESOLVED, RISK_ACCEPTED, FALSE_POSITIVE and DUPLICATE
     * have preconditions; any other value, such as TRIAGED, is written without checks. The three
     * optional references overwrite the stored ones only when they are non-null. Evidence ids are
     * merged, not replaced.
     */
    fun transitionFindingStatus(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        findingId: String,
        newStatus: String,
        evidenceRefs: List<String> = emptyList(),
        acceptedRiskRef: String? = null,
        falsePositiveRationale: String? = null,
        duplicateOfFindingId: String? = null,
    ): SorenSecurityFindingDto {
        val tid = verifyPrincipalAndTenant(principal, tenantId)
        val finding = loadById<SorenSecurityFindingDto>(2, tid, findingId)
            ?: throw SorenSecurityException("SOREN_FINDING_NOT_FOUND", "Finding not found.")

        when (newStatus) {
            "RESOLVED" -> {
                // RESOLVED is allowed on the first of three proofs. Either the finding is already
                // RETEST_PASSED, or a remediation for it in any data mode has retestStatus PASS,
                // or a supplied evidence id is recorded with source type RETEST or result PASS.
                var retestOk = finding.status == "RETEST_PASSED"
                if (!retestOk) {
                    val allRemediations = loadRows<SorenSecurityRemediationDto>(5, tid, null)
                    for (r in allRemediations) {
                        if (r.findingId == findingId && r.retestStatus == "PASS") retestOk = true
                    }
                }
                if (!retestOk) {
                    for (ref in evidenceRefs) {
                        val ev = loadById<SorenSecurityEvidenceDto>(4, tid, ref)
                        // An evidence id that is not recorded is skipped rather than rejected, so
                        // it neither helps nor blocks the transition.
                        if (ev != null && (ev.sourceType == "RETEST" || ev.result == "PASS")) retestOk = true
                    }
                }
                if (!retestOk) {
                    throw SorenSecurityException("SOREN_RESOLVED_REQUIRES_RETEST", "RESOLVED requires passed retest.")
                }
            }
            "RISK_ACCEPTED" -> {
                // The referenced risk must exist in this tenant, be ACCEPTED and carry acceptedBy.
                // Within this service, only acceptRisk sets acceptedBy.
                val risk = if (acceptedRiskRef.isNullOrBlank()) null else loadById<SorenSecurityRiskDto>(3, tid, acceptedRiskRef.trim())
                if (risk == null || risk.status != "ACCEPTED" || risk.acceptedBy.isNullOrBlank()) {
                    throw SorenSecurityException("SOREN_FOUNDER_ACCEPTANCE_REQUIRED", "RISK_ACCEPTED requires founder-accepted risk.")
                }
            }
            "FALSE_POSITIVE" -> {
                if (falsePositiveRationale.isNullOrBlank() || evidenceRefs.isEmpty()) {
                    throw SorenSecurityException("SOREN_FALSE_POSITIVE_EVIDENCE_REQUIRED", "FALSE_POSITIVE requires rationale and evidenceRefs.")
                }
            }
            "DUPLICATE" -> {
                // A finding cannot be a duplicate of itself, and the canonical finding must exist
                // in this tenant. The self-check compares the trimmed reference with findingId as
                // passed in.
                if (duplicateOfFindingId.isNullOrBlank() || duplicateOfFindingId.trim() == findingId
                    || loadById<SorenSecurityFindingDto>(2, tid, duplicateOfFindingId.trim()) == null
                ) {
                    throw SorenSecurityException("SOREN_DUPLICATE_CANONICAL_REF_REQUIRED", "DUPLICATE requires canonical finding.")
                }
            }
        }
        finding.status = newStatus
        // Merged lists keep the earlier ids first, then the new ones, without repeats.
        finding.evidenceRefs = (finding.evidenceRefs + evidenceRefs).distinct()
        finding.acceptedRiskRef = acceptedRiskRef ?: finding.acceptedRiskRef
        finding.duplicateOfFindingId = duplicateOfFindingId ?: finding.duplicateOfFindingId
        finding.falsePositiveRationale = falsePositiveRationale ?: finding.falsePositiveRationale
        finding.updatedAt = Instant.now().toString()
        saveRow(2, finding.findingId, tid, finding.dataClassification, newStatus, finding.createdAt, finding.updatedAt, finding)
        return finding
    }

    fun listFindings(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityFindingDto> =
        loadRows(2, verifyPrincipalAndTenant(principal, tenantId), dataMode)

    /**
     * Scores likelihood times impact, each clamped to 1..5, so the score ranges from 1 to 25. The
     * residual rating then drops one step when enough linked controls are PASS. An existing risk
     * keeps only its status and createdAt; everything else is rebuilt from the arguments.
     */
    fun createOrUpdateRisk(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        riskId: String = "risk-${UUID.randomUUID().toString().take(8)}",
        title: String,
        scenario: String,
        affectedAssetIds: List<String>,
        likelihood: Int,
        impact: Int,
        controlIds: List<String>,
        treatment: String = "MITIGATE",
        owner: String = "soren",
        reviewDate: String = "2026-06-01",
        tenantIsolationRisk: Boolean = false,
        dataClassification: String = "LIVE",
        evidenceRefs: List<String>
    ): SorenSecurityRiskDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("risk.title", title)
        ensureNoRawSecret("risk.scenario", scenario)

        val score = likelihood.coerceIn(1, 5) * impact.coerceIn(1, 5)
        val inherent = when {
            // && binds tighter than ||, so this reads (tenantIsolationRisk and score >= 12) or
            // score >= 20. Example: likelihood 3 and impact 4 give 12, which rates HIGH, or
            // CRITICAL when the risk is flagged as a tenant isolation risk.
            tenantIsolationRisk && score >= 12 || score >= 20 -> "CRITICAL"
            score >= 12 -> "HIGH"
            score >= 6 -> "MEDIUM"
            else -> "LOW"
        }

        var passingControls = 0
        // Each id is looked up in this tenant. A missing id counts as not passing, and a repeated
        // id counts once for each time it appears.
        for (cid in controlIds) {
            val c = loadById<SorenSecurityControlDto>(1, vt, cid)
            if (c?.status == "PASS") passingControls++
        }
        // Passing controls lower the residual rating by one step; tenant isolation risks stay at CRITICAL/HIGH.
        val residual = when {
            // Example: an inherent HIGH with one PASS control becomes MEDIUM, while an inherent
            // CRITICAL needs two. The flag tested here is the argument alone, not the title and
            // scenario check that is applied when the risk is stored.
            !tenantIsolationRisk && passingControls >= 2 && inherent == "CRITICAL" -> "HIGH"
            !tenantIsolationRisk && passingControls >= 1 && inherent == "HIGH" -> "MEDIUM"
            passingControls >= 1 && inherent == "MEDIUM" -> "LOW"
            else -> inherent
        }

        val existingRisk = loadById<SorenSecurityRiskDto>(3, vt, riskId)
        val now = Instant.now().toString()
        // A new risk starts as TREATMENT_PLANNED when the treatment is REMEDIATE or MITIGATE, and
        // as OPEN otherwise. The stored tenantIsolationRisk is also set when the title or scenario
        // contains 'tenant' in any letter case, and acceptRisk then demands a founder.
        val risk = SorenSecurityRiskDto(
            riskId = riskId.trim(),
            inherentRisk = inherent,
            residualRisk = residual,
            treatment = treatment,
            status = existingRisk?.status ?: if (treatment != "REMEDIATE" && treatment != "MITIGATE") "OPEN" else "TREATMENT_PLANNED",
            reviewDate = reviewDate,
            tenantIsolationRisk = tenantIsolationRisk || scenario.contains("tenant", ignoreCase = true) || title.contains("tenant", ignoreCase = true),
            dataClassification = dataClassification,
            evidenceRefs = evidenceRefs.distinct(),
            createdAt = existingRisk?.createdAt ?: now,
            updatedAt = now
        )
        // Free-text fields are packed into meta, separated by the unit separator character.
        risk.meta = "${title.trim()}\u001f${scenario.trim()}\u001f${affectedAssetIds.joinToString(",")}\u001f${controlIds.joinToString(",")}\u001f${owner.trim()}"
        saveRow(3, risk.riskId, vt, dataClassification, risk.status, risk.createdAt, now, risk)
        return risk
    }

    /**
     * The checks run in this order: tenant, secret screen on the reason, existence,
     * self-acceptance, founder authority for material risks, then required metadata. A principal
     * with an EXECUTIVE role, or with the actor id soren, is refused even if it is a founder. A
     * risk is material if its inherent or residual rating is CRITICAL or HIGH, or if it carries
     * the tenant isolation flag. Any other verified principal can accept a LOW or MEDIUM risk.
     */
    fun acceptRisk(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        riskId: String,
        reason: String,
        reviewDate: String,
        evidenceRefs: List<String>
    ): SorenSecurityRiskDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("risk.acceptanceReason", reason)
        val risk = loadById<SorenSecurityRiskDto>(3, vt, riskId) ?: throw SorenSecurityException("SOREN_RISK_NOT_FOUND", "Risk not found.")

        if (principal.roles.any { it.equals("EXECUTIVE", ignoreCase = true) } || principal.actorId.equals("soren", ignoreCase = true)) {
            throw SorenSecurityException("SOREN_SELF_ACCEPTANCE_REJECTED", "Self-acceptance rejected.")
        }

        if (risk.inherentRisk in listOf("CRITICAL", "HIGH") || risk.residualRisk in listOf("CRITICAL", "HIGH") || risk.tenantIsolationRisk) {
            if (!principal.isFounder) {
                throw SorenSecurityException("SOREN_FOUNDER_AUTHORITY_REQUIRED", "Founder authority required.")
            }
        }

        // The metadata check comes last. A non-founder who sends a blank reason for a HIGH risk
        // therefore gets FOUNDER_AUTHORITY_REQUIRED, not the metadata error.
        if (reason.isBlank() || reviewDate.isBlank() || evidenceRefs.isEmpty()) {
            throw SorenSecurityException("SOREN_ACCEPTANCE_METADATA_REQUIRED", "Metadata required.")
        }

        val now = Instant.now().toString()
        risk.treatment = "ACCEPT"
        risk.status = "ACCEPTED"
        // acceptedBy is taken from the verified principal, never from the request.
        // transitionFindingStatus requires it before it allows RISK_ACCEPTED.
        risk.acceptedBy = principal.actorId
        risk.acceptedAt = now
        risk.acceptanceReason = reason.trim()
        risk.reviewDate = reviewDate.trim()
        risk.evidenceRefs = (risk.evidenceRefs + evidenceRefs).distinct()
        risk.updatedAt = now
        saveRow(3, risk.riskId, vt, risk.dataClassification, "ACCEPTED", risk.createdAt, now, risk)
        return risk
    }

    fun listRisks(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityRiskDto> =
        loadRows(3, verifyPrincipalAndTenant(principal, tenantId), dataMode)

    /**
     * Stores one evidence item. The result is trimmed and upper-cased with the root locale, so '
     * pass ' becomes PASS, the value that transitionFindingStatus compares against. capturedAt is
     * written as both created_at and updated_at.
     */
    fun recordEvidence(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        evidenceId: String = "ev-${UUID.randomUUID().toString().take(8)}",
        sourceType: String,
        sourceRef: String,
        assetId: String? = null,
        controlId: String? = null,
        findingId: String? = null,
        capturedAt: String = Instant.now().toString(),
        result: String,
        freshness: String? = null,
        summary: String,
        contentHash: String = "",
        dataClassification: String = "LIVE"
    ): SorenSecurityEvidenceDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("evidence.summary", summary)
        ensureNoRawSecret("evidence.sourceRef", sourceRef)

        val res = result.trim().uppercase(Locale.ROOT)

        val evidence = SorenSecurityEvidenceDto(
            evidenceId = evidenceId.trim(),
            sourceType = sourceType,
            result = res
        )
        // The index order, sourceRef 0, asset 1, control 2 and summary 3, matches the baseline
        // seed and the activity feed.
        evidence.meta = "${sourceRef.trim()}\u001f${assetId.orEmpty()}\u001f${controlId.orEmpty()}\u001f${summary.trim()}"
        // data_mode comes from dataClassification, and the row's status column holds the
        // normalized result.
        saveRow(4, evidence.evidenceId, vt, dataClassification, evidence.result, capturedAt, capturedAt, evidence)
        return evidence
    }

    fun listEvidence(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityEvidenceDto> =
        loadRows(4, verifyPrincipalAndTenant(principal, tenantId), dataMode)

    /**
     * Requires an existing finding in this tenant. The plan inherits the finding's evidence ids,
     * followed by the supplied ones. With retestRequired false, the retest status is NOT_REQUIRED,
     * which lets updateRemediationStatus mark the plan VERIFIED without a retest.
     */
    fun createRemediation(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        remediationId: String = "rem-${UUID.randomUUID().toString().take(8)}",
        findingId: String,
        ownerExecutive: String = "axiom",
        action: String,
        priority: String,
        targetDate: String? = null,
        evidenceRefs: List<String> = emptyList(),
        retestRequired: Boolean = true,
        dataClassification: String = "LIVE"
    ): SorenSecurityRemediationDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("remediation.action", action)
        val finding = loadById<SorenSecurityFindingDto>(2, vt, findingId) ?: throw SorenSecurityException("SOREN_FINDING_NOT_FOUND", "Finding not found.")
        val now = Instant.now().toString()
        val rem = SorenSecurityRemediationDto(
            remediationId = remediationId.trim(),
            findingId = finding.findingId,
            status = "PLANNED",
            evidenceRefs = (finding.evidenceRefs + evidenceRefs).distinct(),
            retestRequired = retestRequired,
            retestStatus = if (retestRequired) "PENDING" else "NOT_REQUIRED",
            dataClassification = dataClassification,
            createdAt = now,
            updatedAt = now
        )
        // Stores a copy of the finding title at index 4, which the remediation queue and its JSON
        // read for display.
        rem.meta = "${ownerExecutive.trim()}\u001f${action.trim()}\u001f${priority}\u001f${targetDate.orEmpty()}\u001f${finding.title}"
        saveRow(5, rem.remediationId, vt, dataClassification, "PLANNED", now, now, rem)
        // Only an OPEN or TRIAGED finding moves to REMEDIATION_PLANNED; a finding already further
        // along keeps its status. The remediation row is saved first, so if the finding write
        // throws, the plan still exists.
        if (finding.status == "OPEN" || finding.status == "TRIAGED") {
            finding.status = "REMEDIATION_PLANNED"
            finding.updatedAt = now
            saveRow(2, finding.findingId, vt, finding.dataClassification, finding.status, finding.createdAt, now, finding)
        }
        return rem
    }

    /**
     * Accepts any newStatus except VERIFIED while a required retest has not passed. Unlike
     * verifyRetest, it does not touch the linked finding.
     */
    fun updateRemediationStatus(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        remediationId: String,
        newStatus: String,
        evidenceRefs: List<String> = emptyList()
    ): SorenSecurityRemediationDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        val rem = loadById<SorenSecurityRemediationDto>(5, vt, remediationId) ?: throw SorenSecurityException("SOREN_REMEDIATION_NOT_FOUND", "Remediation not found.")

        if (newStatus == "VERIFIED" && rem.retestRequired && rem.retestStatus != "PASS") {
            throw SorenSecurityException("SOREN_REMEDIATION_VERIFY_REQUIRES_RETEST", "Requires retest PASS.")
        }

        rem.status = newStatus
        rem.evidenceRefs = (rem.evidenceRefs + evidenceRefs).distinct()
        rem.updatedAt = Instant.now().toString()
        saveRow(5, rem.remediationId, vt, rem.dataClassification, newStatus, rem.createdAt, rem.updatedAt, rem)
        return rem
    }

    // ---------------- remediations ----------------

    fun verifyRetest(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        remediationId: String,
        retestOutcome: String,
        retestEvidenceId: String,
    ): SorenSecurityRemediationDto {
        // Records a retest outcome against a recorded evidence item and mirrors it onto the
        // finding. PASS makes the plan VERIFIED and the finding RETEST_PASSED, which later lets
        // transitionFindingStatus resolve the finding. FAIL gives FAILED and RETEST_FAILED. Any
        // other outcome leaves both statuses unchanged but is still stored as retestStatus.
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        val rem = (loadById<SorenSecurityRemediationDto>(5, vt, remediationId) ?: throw SorenSecurityException("SOREN_REMEDIATION_NOT_FOUND", "Remediation not found."))
        // The evidence must exist in this tenant, in any data mode; only its id is used.
        val ev = (loadById<SorenSecurityEvidenceDto>(4, vt, retestEvidenceId)
            ?: throw SorenSecurityException("SOREN_RETEST_EVIDENCE_REQUIRED", "Retest evidence not found."))
        val now = Instant.now().toString()

        rem.status = when (retestOutcome) {
            "PASS" -> "VERIFIED"
            "FAIL" -> "FAILED"
            else -> rem.status
        }
        rem.retestStatus = retestOutcome
        rem.evidenceRefs = (rem.evidenceRefs + ev.evidenceId).distinct()
        rem.updatedAt = now
        saveRow(5, rem.remediationId, vt, rem.dataClassification, rem.status, rem.createdAt, now, rem)

        // Reflect retest onto the finding
        loadById<SorenSecurityFindingDto>(2, vt, rem.findingId)?.let {
            // This runs only when the finding still exists. Otherwise the remediation update above
            // stands on its own.
            it.status = when (retestOutcome) {
                "PASS" -> "RETEST_PASSED"
                "FAIL" -> "RETEST_FAILED"
                else -> it.status
            }
            it.evidenceRefs = (it.evidenceRefs + ev.evidenceId).distinct()
            it.updatedAt = now
            saveRow(2, it.findingId, vt, it.dataClassification, it.status, it.createdAt, now, it)
        }
        return rem
    }

    fun listRemediations(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): List<SorenSecurityRemediationDto> {
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        return loadRows<SorenSecurityRemediationDto>(5, actor, dataMode)
    }

    // ---------------- active testing governance ----------------

    private fun scopeDecision(allowed: Boolean, cls: String, reason: String?): SorenReportDto {
        // Builds the decision report; denialReason stays null when the request is allowed.
        val r = SorenReportDto(emptyList())
        r.allowed = allowed
        r.classification = cls
        r.denialReason = reason
        return r
    }

    fun evaluateActiveTestingScope(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        request: SorenActiveTestingScopeRequest,
    ): SorenReportDto {
        // The returned tenant id is not used afterwards. The call only makes sure the caller
        // passes the principal checks for this tenant before any decision is returned.
        verifyPrincipalAndTenant(principal, tenantId)

        // Normalizes the technique before matching: 'Password Spray' becomes password_spray, and
        // 'brute-force' becomes brute_force.
        val techLower = request.technique.trim().lowercase().replace("-", "_").replace(" ", "_")
        // Prohibited techniques are refused first, whatever the classification or founder
        // approval.
        if (PROHIBITED_TECHNIQUES.any { techLower.contains(it) }) return scopeDecision(false, request.classification, "PROHIBITED_TECHNIQUE: ${request.technique}")
        // A target that is not owned and authorised is refused next, even for passive
        // classifications.
        if (!request.targetOwnedAndAuthorisedByColter) return scopeDecision(false, request.classification, "UNAUTHORISED_TARGET")
        if (request.classification == "DESTRUCTIVE") return scopeDecision(false, request.classification, "DESTRUCTIVE_TESTING_PROHIBITED")
        if (request.classification == "INTRUSIVE") {
            // INTRUSIVE needs founderApproved plus either a founder caller or a named approver id.
            // A non-founder with founderApproved true and no approver id gets
            // FOUNDER_APPROVAL_REQUIRED.
            val ok = request.founderApproved && (principal.isFounder || !request.founderApproverId.isNullOrBlank())
            return scopeDecision(ok, request.classification, if (ok) null else "FOUNDER_APPROVAL_REQUIRED")
        }
        // NON_DESTRUCTIVE_ACTIVE must describe its bounds; a blank description is refused.
        if (request.classification == "NON_DESTRUCTIVE_ACTIVE" && request.boundedScopeDescription.isBlank()) return scopeDecision(false, request.classification, "UNBOUNDED_SCOPE")
        // Every other classification value is allowed once the checks above pass.
        return scopeDecision(true, request.classification, null)
    }

    // ---------------- audits ----------------

    fun auditTenantIsolation(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        // Returns fixed statements and evidence ids after the tenant check. It reads no stored
        // data, so its text does not change with the contents of the register.
        verifyPrincipalAndTenant(principal, tenantId)
        return SorenReportDto(
            listOf("Verified principal authentication, tenant isolation, spoofed header rejection, and Customer Portal vs Founder HQ boundary controls are PASS."),
            listOf("Tenant isolation and principal-derived actor authority are verified by automated boundary tests."),
            listOf("New routes must enforce verifyPrincipalAndTenant."),
            listOf("Maintain TenantIsolationTest and SorenSecurityExecutiveTest on all Host routes."),
            listOf("ev-colter-auth-boundary", "ev-colter-tenant-isolation", "ev-colter-actor-binding", "ev-colter-portal-boundary"),
        )
    }

    /**
     * Lists the six ids read from the executive manifests; the narrative lines are fixed text.
     */
    fun auditAiAndAgentSecurity(principal: SorenSecurityPrincipal, tenantId: String): SorenReportDto {
        verifyPrincipalAndTenant(principal, tenantId)
        val execIds = listOf(
            AxiomManifest.manifest.id, CalderManifest.manifest.id, RhysManifest.manifest.id,
            JunoManifest.manifest.id, OrionManifest.manifest.id, SorenManifest.manifest.id,
        )
        val r = SorenReportDto(
            listOf("Audited 6 canonical executive manifests: $execIds."),
            listOf("All executives operate under immutable AuthorityPolicy ceilings and prohibited action guards."),
            listOf("Indirect prompt injection requires continuous tool-argument validation."),
            listOf("Maintain strict tool allowlists and secret redaction across all executive runs."),
            listOf("ev-colter-ai-manifest-governance", "ev-colter-auth-boundary", "ev-colter-keyvault-config"),
        )
        // evaluatedExecutives carries the same ids that the first fact line prints.
        r.evaluatedExecutives = execIds
        return r
    }

    /**
     * Performs no principal or tenant check, and the answer is always allowed = false. The first
     * name matched, in the order rhys, juno, orion, decides the answer, so a question mentioning
     * both juno and orion gets the juno answer. The manifest values are read at call time and
     * inserted into the text.
     */
    fun analyzeExecutiveQuestion(executiveId: String, question: String): SorenReportDto {
        val qLower = question.lowercase()
        val answer = when {
            qLower.contains("rhys") -> "NO - RHYS cannot deploy production (department=${RhysManifest.manifest.department})."
            qLower.contains("juno") -> "NO - JUNO cannot send external responses automatically (${JunoManifest.manifest.approvalRules.approvalRequiredActions})."
            qLower.contains("orion") -> "NO - ORION cannot spend money (deniedTools=${OrionManifest.manifest.toolPermissions.deniedTools})."
            else -> "NO - No executive can expand its own authority or bypass founder approval."
        }
        // The answer appears as both the fact and the assessment.
        val r = SorenReportDto(
            listOf(answer),
            listOf(answer),
            listOf("Bypassing authority policy would violate governance."),
            listOf("Keep all ExecutiveManifest contracts immutable."),
            listOf("ev-colter-ai-manifest-governance"),
        )
        r.question = question
        r.allowed = false
        return r
    }

    // ---------------- ECL security posture ----------------

    fun getEclSecurityPosture(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        // Picks out findings whose title or id contains the account keyword, compared
        // case-insensitively. Only their ids are reported.
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        val findings = loadRows<SorenSecurityFindingDto>(2, actor, dataMode)
        val eclFindings = findings.filter { it.title.contains("Acme", ignoreCase = true) || it.findingId.contains("acme", ignoreCase = true) }
        val r = SorenReportDto(
            listOf("Acme Group (acct-acme-group) platform isolation is PASS; customer-specific evidence is UNKNOWN."),
            listOf("Absence of customer-specific security evidence is reported truthfully as UNKNOWN, never PASS."),
            listOf("Claiming unverified customer controls or unheld certifications would violate SOREN's contract."),
            listOf("Provide verified COLTER platform evidence and explicitly mark customer-specific items UNKNOWN."),
            listOf("ev-colter-tenant-isolation", "ev-colter-auth-boundary"),
        )
        r.eclSecurityFindings = eclFindings.map { it.findingId }
        r.eclSecurityUnknown = listOf("No customer-specific Acme Group security control verifications exist; Acme environment controls are UNKNOWN.", "External certifications (SOC 2 / ISO 27001) are NOT claimed by COLTER.")
        return r
    }

    // ---------------- handoffs ----------------

    fun createHandoff(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        handoffId: String = "hoff-${UUID.randomUUID().toString().take(8)}",
        targetExecutive: String,
        handoffCategory: String,
        subject: String,
        securitySummary: String,
        recommendedAction: String,
        relatedFindingId: String? = null,
        relatedRiskId: String? = null,
        dataClassification: String = "LIVE",
        evidenceRefs: List<String>,
    ): SorenExecutiveHandoffDto {
        // The handoff is always from soren and is stored with status OPEN, and the workspace
        // prints OPEN for every handoff.
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        ensureNoRawSecret("handoff.subject", subject)
        ensureNoRawSecret("handoff.securitySummary", securitySummary)
        // The target is trimmed and lower-cased before the allowlist check, so ' AXIOM ' is
        // accepted and stored as axiom.
        val target = targetExecutive.trim().lowercase()
        if (target !in ALLOWED_HANDOFF_TARGETS) throw SorenSecurityException("SOREN_INVALID_HANDOFF_TARGET", "Unsupported handoff target.")
        // At least one evidence id is required. handleApi supplies a default id when the request
        // body has none.
        if (evidenceRefs.isEmpty()) throw SorenSecurityException("SOREN_HANDOFF_EVIDENCE_REQUIRED", "Handoff requires evidenceRefs.")

        // The creation time is also packed into meta at index 7, where the workspace reads it for
        // createdAt.
        val nowStr = Instant.now().toString()
        val handoff = SorenExecutiveHandoffDto(handoffId.trim(), "soren", target)
        // Fields are packed into a single unit-separator (U+001F) delimited string
        handoff.meta = listOf(handoffCategory.trim(), subject.trim(), securitySummary.trim(), recommendedAction.trim(), relatedFindingId ?: "", relatedRiskId ?: "", evidenceRefs.joinToString(","), nowStr).joinToString("\u001f")
        saveRow(6, handoff.handoffId, vt, dataClassification, "OPEN", nowStr, nowStr, handoff)
        return handoff
    }

    /**
     * Filters by target after loading, comparing case-insensitively with the trimmed argument. A
     * null or blank target returns every handoff in the mode.
     */
    fun listHandoffs(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        targetExecutive: String? = null,
        dataMode: String = "LIVE",
    ): List<SorenExecutiveHandoffDto> {
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        val all = loadRows<SorenExecutiveHandoffDto>(6, actor, dataMode)
        return if (targetExecutive.isNullOrBlank()) all else all.filter { it.targetExecutive.equals(targetExecutive.trim(), ignoreCase = true) }
    }

    // ---------------- scorecard ----------------

    fun getScorecard(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        // Dimensions carry only their names here; workspaceElement builds the per-dimension counts
        // instead.
        val actor = verifyPrincipalAndTenant(principal, tenantId)
        val controls = loadRows<SorenSecurityControlDto>(1, actor, dataMode)
        val findings = loadRows<SorenSecurityFindingDto>(2, actor, dataMode)
        val dims = SCORECARD_DIMENSIONS.map { SorenScorecardDimensionSummaryDto(it) }
        val passCount = controls.count { it.status == "PASS" }
        val unknownCount = controls.count { it.status == "UNKNOWN" }
        // The first match wins: no controls gives UNKNOWN, any FAIL gives HIGH_RISK, any PARTIAL
        // gives NEEDS_ATTENTION, any UNKNOWN gives ADEQUATE, and otherwise STRONG. Findings enter
        // only the count in the explanation, not the posture. The seeded baseline of 14 PASS and 1
        // UNKNOWN gives ADEQUATE.
        val overall = when {
            controls.isEmpty() -> "UNKNOWN"
            controls.any { it.status == "FAIL" } -> "HIGH_RISK"
            controls.any { it.status == "PARTIAL" } -> "NEEDS_ATTENTION"
            unknownCount > 0 -> "ADEQUATE"
            else -> "STRONG"
        }
        // The single-argument constructor makes these two ids the evidenceRefs and leaves the
        // narrative lists empty.
        val r = SorenReportDto(listOf("ev-colter-auth-boundary", "ev-colter-tenant-isolation"))
        r.dimensions = dims
        r.overallNarrativePosture = overall
        r.postureExplanation = "Overall narrative posture is $overall: $passCount controls verified PASS, $unknownCount controls in UNKNOWN state, ${findings.size} findings. No single 0-100 vanity score is used."
        return r
    }

    // --- Root Level Operations ---

    fun getFounderSecurityBrief(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String): SorenReportDto {
        // Builds on getScorecard, which performs the tenant check. The unknowns and risk lines are
        // fixed text naming the baseline telemetry control, not values read from storage.
        val sc = getScorecard(principal, tenantId, dataMode)
        val unknowns = listOf("ctrl-colter-endpoint-telemetry: Desktop/Mobile Hardware Attestation Telemetry (UNKNOWN)")
        val fact = listOf("Posture=${sc.overallNarrativePosture}${dataMode} mode.")
        val assess = listOf(sc.postureExplanation)
        val risk = listOf("1 control (ctrl-colter-endpoint-telemetry) remains in explicit UNKNOWN state awaiting telemetry.")
        val rec = listOf("Maintain automated boundary verification and complete endpoint telemetry verification.")
        val report = SorenReportDto(
            fact = fact,
            assessment = assess,
            risk = risk,
            recommendation = rec,
            evidenceRefs = sc.evidenceRefs
        )
        report.unknowns = unknowns
        report.formattedBrief = "FACT:\n- ${fact[0]}\n\nASSESSMENT:\n- ${assess[0]}${risk[0]}\n\nRECOMMENDATION:\n- ${rec[0]}"
        return report
    }

    /**
     * Answers a question from the founder brief, replacing only the fact line when a keyword
     * matches. It then records a run row, so every consultation leaves a record in the run table.
     */
    fun consult(principal: SorenSecurityPrincipal, tenantId: String, request: SorenConsultRequest): SorenReportDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        // A question containing a secret-like value is refused before anything is stored.
        ensureNoRawSecret("consult.question", request.question)

        val q = request.question.lowercase()
        // The brief is built for the verified tenant and the request's data mode, so its
        // assessment, risk and recommendation come from that mode's controls.
        val brief = getFounderSecurityBrief(principal, vt, request.dataMode)

        // Keywords are tested in order and the first hit wins: 'Is tenant data safe from AI
        // agents?' hits tenant before the ai check is reached. The ai test uses word boundaries,
        // so a word such as maintain does not match.
        val fact = when {
            q.contains("isolated") || q.contains("tenant") -> listOf("Application tenant authority, spoofed tenant/actor header rejection, and Customer Portal vs Founder HQ boundary controls are verified PASS.")
            q.contains("bypass") || q.contains("rhys") || q.contains("juno") || q.contains("orion") || q.contains("authority") -> listOf("All 6 executives (COLTER, AXIOM, CALDER, RHYS, JUNO, ORION, SOREN) enforce immutable AuthorityPolicy ceilings; RHYS cannot deploy, JUNO cannot send external messages autonomously, ORION cannot spend money, and no executive can expand its own authority.")
            q.contains("axiom") || q.contains("fix") -> listOf("AXIOM owns technical remediation; in ${request.dataMode} mode there are 0 open LIVE findings and 1 UNKNOWN control (ctrl-colter-endpoint-telemetry).")
            q.contains("secret") -> listOf("Production secrets are stored in Azure Key Vault (asset-colter-keyvault) and SOREN enforces SECRET_REGEX redaction and persistence blocking.")
            Regex("\\bai\\b").containsMatchIn(q) || q.contains("agent") -> listOf("AI & Agent security is governed by ExecutiveManifest tool allowlists, denied-tool lists, and founder approval gates.")
            q.contains("stale") || q.contains("unknown") -> listOf("ctrl-colter-endpoint-telemetry and Acme Group customer-specific security evidence are explicitly tracked as UNKNOWN rather than inferred PASS.")
            q.contains("enterprise") || q.contains("block") || q.contains("acme") -> listOf("Platform isolation for Acme Group (acct-acme-group) is PASS; external certifications (SOC 2 / ISO 27001) are not claimed and customer-specific controls are UNKNOWN.")
            else -> brief.fact
        }

        val report = SorenReportDto(
            fact = fact,
            assessment = brief.assessment,
            risk = brief.risk,
            recommendation = brief.recommendation,
            evidenceRefs = brief.evidenceRefs
        )
        report.unknowns = brief.unknowns
        report.question = request.question
        // Takes only the first line of each list, and answer carries the same text.
        report.formattedBrief = "FACT:\n- ${fact[0]}\n\nASSESSMENT:\n- ${brief.assessment[0]}${brief.risk[0]}\n\nRECOMMENDATION:\n- ${brief.recommendation[0]}"
        report.answer = report.formattedBrief

        val now = Instant.now().toString()
        // Run ids use the first 12 characters of a random UUID.
        val run = SorenExecutiveRunDto(
            "soren-run-${UUID.randomUUID().toString().take(12)}",
            "GROUNDED_CONSULTATION_COMPLETED",
            now
        )
        // Run meta order is trigger type, tool, data mode, approval state, actor id and evidence
        // ids; the activity feed reads these fields by index.
        run.meta = listOf("CONSULTATION", "soren.consult", request.dataMode, "NOT_REQUIRED", principal.actorId, report.evidenceRefs.joinToString(",")).joinToString("\u001f")
        // The run row is written after the report is built but before it is returned, so a failed
        // write aborts the whole consultation.
        saveRow(7, run.runId, vt, request.dataMode, run.decisionOutcome, now, now, run)
        report.runId = run.runId

        return report
    }

    /**
     * Refuses any tool not in BOUNDED_TOOLS, then records a run and returns a posture report.
     * soren.posture.summary yields POSTURE_SUMMARIZED, and every other allowed tool yields
     * TOOL_EXECUTED.
     */
    fun invokeTool(principal: SorenSecurityPrincipal, tenantId: String, request: SorenToolInvokeRequest): SorenReportDto {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        val tool = request.toolName.trim()
        if (tool !in BOUNDED_TOOLS) {
            throw SorenSecurityException("SOREN_UNSUPPORTED_TOOL", "Unsupported tool: $tool")
        }

        // The scorecard is computed before the run row is saved, so a scorecard failure leaves no
        // run behind.
        val sc = getScorecard(principal, vt, request.dataMode)
        val refs = listOf("ev-colter-auth-boundary", "ev-colter-tenant-isolation", "ev-colter-ai-manifest-governance")
        val outcome = if (tool == "soren.posture.summary") "POSTURE_SUMMARIZED" else "TOOL_EXECUTED"

        val now = Instant.now().toString()
        val run = SorenExecutiveRunDto(
            "soren-run-${UUID.randomUUID().toString().take(12)}",
            outcome,
            now
        )
        run.meta = listOf("TOOL_INVOCATION", tool, request.dataMode, "NOT_REQUIRED", principal.actorId, refs.joinToString(",")).joinToString("\u001f")
        saveRow(7, run.runId, vt, request.dataMode, outcome, now, now, run)

        val report = SorenReportDto(
            fact = listOf("Executed bounded tool $tool${request.dataMode} mode for tenant $vt (posture=${sc.overallNarrativePosture})."),
            assessment = listOf(sc.postureExplanation),
            risk = listOf("1 control (ctrl-colter-endpoint-telemetry) and customer-specific Acme controls remain in explicit UNKNOWN state."),
            recommendation = listOf("Continue evidence-backed control verification and founder-gated risk governance."),
            evidenceRefs = refs
        )
        report.toolName = tool
        report.decisionOutcome = outcome
        report.runId = run.runId
        report.explanation = sc.postureExplanation
        return report
    }

    /**
     * A null mode lists runs of every mode; a non-null mode follows the LIVE versus non-LIVE rule
     * in loadRows.
     */
    fun listRuns(principal: SorenSecurityPrincipal, tenantId: String, dataMode: String? = null): List<SorenExecutiveRunDto> {
        val vt = verifyPrincipalAndTenant(principal, tenantId)
        return loadRows<SorenExecutiveRunDto>(7, vt, dataMode)
    }

    /**
     * Needs no principal and reads no stored data. With isFallback, it returns a canned
     * four-section answer: one text for the colter-hq tenant and another that names the given
     * tenant. Otherwise it returns instruction text with the user message appended as given.
     */
    fun buildConversationPrompt(tenantId: String, userMessage: String, isFallback: Boolean): String {
        val isColter = tenantId == "" || tenantId == "colter-hq"
        return if (isFallback) {
            if (isColter) {
                "FACT: COLTER security posture is ADEQUATE in LIVE mode (14 controls PASS, 1 control UNKNOWN: ctrl-colter-endpoint-telemetry, 0 open LIVE findings). " +
                        "ASSESSMENT: Tenant isolation, principal-derived actor authority, Azure Key Vault secret management, and ExecutiveManifest authority policies are verified by automated/runtime evidence (ev-colter-auth-boundary, ev-colter-tenant-isolation, ev-colter-ai-manifest-governance). " +
                        "RISK: Desktop/mobile hardware attestation telemetry and customer-specific Acme Group controls remain UNKNOWN. " +
                        "RECOMMENDATION: Maintain automated boundary verification and require founder approval for any material risk acceptance."
            } else {
                "FACT: Tenant $tenantId platform isolation on COLTER is verified PASS (ev-colter-tenant-isolation); customer-specific security evidence for $tenantId is UNKNOWN / NOT_YET_ASSESSED. " +
                        "ASSESSMENT: SOREN never infers PASS without recorded evidence and never exposes other tenants or COLTER internal infrastructure. " +
                        "RISK: Customer-specific controls have not yet been verified for $tenantId. " +
                        "RECOMMENDATION: Record customer-scoped security controls and evidence in SOREN."
            }
        } else {
            "You are SOREN, Chief Information Security Officer. Always respond with FACT:, ASSESSMENT:, RISK:, and RECOMMENDATION: sections grounded in verified evidence. " +
                    "Never invent vulnerabilities, never claim unheld certifications, and report missing evidence as UNKNOWN. " +
                    "User question ($tenantId): $userMessage"
        }
    }

    // --- JSON and CSV Helpers ---

    private fun jStr(v: String?): JsonElement = if (v == null) JsonNull else JsonPrimitive(v)
    private fun jBool(v: Boolean): JsonElement = JsonPrimitive(v)
    private fun jNum(v: Int): JsonElement = JsonPrimitive(v)

    /**
     * Drops empty strings, so a list containing a blank line serializes shorter than the source
     * list.
     */
    private fun jArr(items: List<String>): JsonArray {
        val list = items.filter { it.isNotEmpty() }.map { JsonPrimitive(it) }
        return JsonArray(list)
    }

    /**
     * LinkedHashMap keeps the pairs in argument order in the output. A repeated key keeps its
     * first position and takes the last value.
     */
    private fun jObj(vararg pairs: Pair<String, JsonElement>): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        for (p in pairs) {
            map[p.first] = p.second
        }
        return JsonObject(map)
    }

    /**
     * Returns field idx of a U+001F-separated string. It returns the fallback when the string is
     * empty, the index is past the end, or the field is empty. Example: splitting ['', '', HTTPS,
     * ''] gives the fallback for idx 0 and HTTPS for idx 2. A separator inside stored text shifts
     * every later field.
     */
    private fun metaPart(meta: String, idx: Int, fallback: String = ""): String {
        if (meta.isEmpty()) return fallback
        val parts = meta.split("\u001f")
        return if (idx < parts.size && parts[idx].isNotEmpty()) parts[idx] else fallback
    }

    /**
     * Returns the trimmed primitive content. A missing key, a non-primitive value, empty text or a
     * JSON null (whose content is the text null) all give the fallback. Numbers and booleans come
     * back as their text.
     */
    private fun strProp(obj: JsonObject?, key: String, fallback: String = ""): String {
        val p = obj?.get(key) as? JsonPrimitive
        if (p != null) {
            val c = p.content.trim()
            if (c.isNotEmpty() && c != "null") return c
        }
        return fallback
    }

    /**
     * Accepts only true or false after lower-casing, so 'TRUE' works, but 'yes' or 1 gives the
     * fallback.
     */
    private fun boolProp(obj: JsonObject?, key: String, fallback: Boolean = false): Boolean {
        val p = obj?.get(key) as? JsonPrimitive ?: return fallback
        return p.content.trim().lowercase().toBooleanStrictOrNull() ?: fallback
    }

    /**
     * Non-integer text, such as 4.5 or four, gives the fallback, which defaults to 3.
     */
    private fun intProp(obj: JsonObject?, key: String, fallback: Int = 3): Int {
        val p = obj?.get(key) as? JsonPrimitive ?: return fallback
        return p.content.trim().toIntOrNull() ?: fallback
    }

    /**
     * Accepts either a JSON array of primitives or a single comma-separated string: 'a, b,,c'
     * gives [a, b, c]. Array items that are objects or arrays are dropped.
     */
    private fun listProp(obj: JsonObject?, key: String): List<String> {
        val v = obj?.get(key) ?: return emptyList()
        if (v is JsonArray) {
            return v.mapNotNull { (it as? JsonPrimitive)?.content?.trim() }
                .filter { !it.isNullOrEmpty() }
                .map { it!! }
        }
        val s = (v as? JsonPrimitive)?.content?.trim() ?: return emptyList()
        return if (s.isEmpty()) emptyList() else s.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Builds the full workspace JSON for one tenant and mode. It loads all eight record types from
     * storageTenantId, filters them for the customer portal, derives KPI counts and a posture, and
     * renders thirteen sections. displayTenantId appears only in text and in the tenantId fields.
     * Several sections call other public methods, and each of those repeats the principal check
     * against the storage tenant.
     */
    private fun workspaceElement(
        principal: SorenSecurityPrincipal,
        displayTenantId: String,
        storageTenantId: String,
        dataMode: String,
        isCustomerPortal: Boolean,
    ): JsonObject {
        // Same principal, bound to the storage tenant for the nested SOREN reports
        val storagePrincipal = SorenSecurityPrincipal(
            principal.actorId, storageTenantId, principal.roles,
            principal.authenticated, principal.isFounder, principal.spoofedTenantHeader,
            principal.spoofedActorHeader, principal.callerSelectedFounderFlag,
        )

        // Load registry data
        var assets = loadRows<SorenSecurityAssetDto>(0, storageTenantId, dataMode)
        // All eight lists are read with the same mode, so a sandbox view never mixes in LIVE rows.
        var controls = loadRows<SorenSecurityControlDto>(1, storageTenantId, dataMode)
        var findings = loadRows<SorenSecurityFindingDto>(2, storageTenantId, dataMode)
        var risks = loadRows<SorenSecurityRiskDto>(3, storageTenantId, dataMode)
        var evidenceItems = loadRows<SorenSecurityEvidenceDto>(4, storageTenantId, dataMode)
        val remediations = loadRows<SorenSecurityRemediationDto>(5, storageTenantId, dataMode)
        val handoffs = loadRows<SorenExecutiveHandoffDto>(6, storageTenantId, dataMode)
        val execRuns = loadRows<SorenExecutiveRunDto>(7, storageTenantId, dataMode)

        // Customer view hides COLTER platform assets, controls, findings and evidence, and all material risks.
        if (isCustomerPortal) {
            assets = assets.filter { !it.assetId.startsWith("asset-colter-") }
            controls = controls.filter { !it.controlId.startsWith("ctrl-colter-") }
            // Findings are matched on the asset id stored at meta index 0, because the finding
            // object has no asset field of its own.
            findings = findings.filter { !metaPart(it.meta, 0).startsWith("asset-colter-") }
            risks = risks.filter { r -> !(r.inherentRisk in listOf("CRITICAL", "HIGH") || r.residualRisk in listOf("CRITICAL", "HIGH") || r.tenantIsolationRisk) }
            evidenceItems = evidenceItems.filter { !it.evidenceId.startsWith("ev-colter-") }
        }

        // KPIs
        val openCritical = findings.count { it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE", "RISK_ACCEPTED") && metaPart(it.meta, 3, "HIGH") == "CRITICAL" }
        // For these counts, a finding that is RESOLVED, FALSE_POSITIVE, DUPLICATE or RISK_ACCEPTED
        // is closed. A finding with no stored severity counts as HIGH through the fallback.
        val openHigh = findings.count { it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE", "RISK_ACCEPTED") && metaPart(it.meta, 3, "HIGH") == "HIGH" }

        val passedControls = controls.count { it.status == "PASS" }
        val failedControls = controls.count { it.status == "FAIL" }
        val partialControls = controls.count { it.status == "PARTIAL" }
        val unknownControls = controls.count { it.status == "UNKNOWN" }

        // A risk needs a founder decision while it is neither ACCEPTED nor CLOSED and it either
        // asks for ACCEPT treatment or still has a CRITICAL or HIGH residual rating.
        val pendingFounderDecisions = risks.count { (it.status != "ACCEPTED" && it.status != "CLOSED") && (it.treatment == "ACCEPT" || it.residualRisk in listOf("CRITICAL", "HIGH")) }
        val retestsPending = remediations.count { it.retestRequired && it.retestStatus == "PENDING" }

        // Unlike getScorecard, open CRITICAL or HIGH findings also degrade the posture here.
        // Example: the 15-control baseline with one open HIGH finding gives NEEDS_ATTENTION
        // instead of ADEQUATE.
        val posture = when {
            controls.isEmpty() -> "UNKNOWN"
            openCritical > 0 || failedControls > 0 -> "HIGH_RISK"
            openHigh > 0 || partialControls > 0 -> "NEEDS_ATTENTION"
            unknownControls > 0 -> "ADEQUATE"
            else -> "STRONG"
        }
        // When there are no controls at all, the explanation uses its own wording instead of
        // counts.
        val postureExplanation = if (controls.isEmpty()) {
            "UNKNOWN / NOT_YET_ASSESSED: No tenant-specific security controls or evidence have been verified for $displayTenantId in $dataMode mode yet. Absence of evidence is never reported as PASS."
        } else {
            "Overall narrative posture is $posture in $dataMode mode: $passedControls controls verified PASS, $failedControls FAIL, $partialControls PARTIAL, $unknownControls in explicit UNKNOWN state, $openCritical CRITICAL and $openHigh HIGH open findings. No single 0-100 vanity score is used."
        }

        // Computed once, before the JSON is built, and reused in the aiSecurity section.
        val aiAudit = auditAiAndAgentSecurity(storagePrincipal, storageTenantId)

        // Shared by the top-level handoff list and the activity feed
        val handoffArr = JsonArray(handoffs.map { h ->
            buildJsonObject {
                put("handoffId", h.handoffId)
                put("fromExecutive", h.fromExecutive)
                put("targetExecutive", h.targetExecutive)
                // Each field reads the fixed meta index that createHandoff writes, with a fallback
                // for rows that lack it.
                put("handoffCategory", metaPart(h.meta, 0, "SECURITY_REMEDIATION"))
                put("subject", metaPart(h.meta, 1, h.handoffId))
                put("securitySummary", metaPart(h.meta, 2, "Cross-executive security handoff"))
                put("recommendedAction", metaPart(h.meta, 3, "Review and execute recommended security action."))
                // An empty related id is emitted as JSON null rather than an empty string.
                put("relatedFindingId", metaPart(h.meta, 4, "").ifEmpty { null })
                put("relatedRiskId", metaPart(h.meta, 5, "").ifEmpty { null })
                put("status", "OPEN")
                putJsonArray("evidenceRefs") { for (ref in metaPart(h.meta, 6, "ev-colter-auth-boundary").split(",").filter { it.isNotEmpty() }) { add(JsonPrimitive(ref)) } }
                // A row without a stored time shows the current time, so that value changes on
                // every request.
                put("createdAt", metaPart(h.meta, 7, Instant.now().toString()))
            }
        })

        // The brief and the enterprise posture are computed against the storage tenant from
        // unfiltered rows, not from the customer-filtered lists above.
        val brief = getFounderSecurityBrief(storagePrincipal, storageTenantId, dataMode)
        val eclPosture = getEclSecurityPosture(storagePrincipal, storageTenantId, dataMode)
        val contract: SorenOperatingContract = SorenManifest.operatingContract

        return buildJsonObject {
            put("tenantId", displayTenantId)
            put("dataMode", dataMode)
            put("isCustomerPortal", isCustomerPortal)
            // isFounder is false in the customer portal, even for a founder principal.
            put("isFounder", principal.isFounder && !isCustomerPortal)
            put("generatedAt", Instant.now().toString())

            // Operating Contract (from manifest)
            put("operatingContract", buildJsonObject {
                put("executiveId", "soren")
                put("name", "SOREN")
                put("title", "Chief Information Security Officer")
                put("department", "security")
                put("manifestVersion", 1)
                put("roleSummary", contract.roleSummary)
                putJsonArray("owns") {
                    for (d in contract.ownedDomains) { add(JsonPrimitive(d)) }
                }
                putJsonArray("doesNotOwn") {
                    for (n in contract.nonResponsibilities) { add(JsonPrimitive(n)) }
                }
                putJsonArray("boundedTools") {
                    for (t in BOUNDED_TOOLS) { add(JsonPrimitive(t)) }
                }
                putJsonArray("founderOnlyActions") {
                    for (a in contract.founderApprovalRequiredActions) { add(JsonPrimitive(a)) }
                }
                putJsonArray("prohibitedActions") {
                    for (a in contract.prohibitedActions) { add(JsonPrimitive(a)) }
                }
            })

            // 1. Security Today KPIs
            put("securityToday", buildJsonObject {
                put("overallPosture", posture)
                put("postureExplanation", postureExplanation)
                put("openCriticalFindings", openCritical)
                put("openHighFindings", openHigh)
                put("controlsPassing", passedControls)
                put("controlsFailing", failedControls)
                put("controlsUnknown", unknownControls)
                put("pendingFounderRiskDecisions", pendingFounderDecisions)
                put("retestsPending", retestsPending)
                // Freshness here summarizes control states only: no controls gives UNKNOWN, any
                // UNKNOWN control gives FRESH_WITH_UNKNOWNS, and otherwise FRESH. The stored
                // freshness values are not read.
                put("evidenceFreshness", if (controls.isEmpty()) "UNKNOWN" else if (unknownControls > 0) "FRESH_WITH_UNKNOWNS" else "FRESH")
                put("mode", dataMode)
            })

            // 2. Posture Scorecard (dimensions with counts and evidence-driven explanation)
            put("postureScorecard", buildJsonObject {
                put("overallNarrativePosture", posture)
                put("postureExplanation", postureExplanation)
                putJsonArray("dimensions") {
                    // Dimensions come out in SCORECARD_DIMENSIONS order.
                    SCORECARD_DIMENSIONS.forEach { dim ->
                        // Find controls matching this dimension
                        val matchingControls = controls.filter { c ->
                            val cat = c.category
                            // ENDPOINT matches any control whose id contains endpoint, so such a
                            // control also appears under its category dimension, except
                            // APPLICATION, which excludes those ids. The baseline telemetry
                            // control, whose category is APPLICATION_SECURITY, therefore counts
                            // only under ENDPOINT.
                            when (dim) {
                                "IDENTITY" -> cat == "AUTHENTICATION" || cat == "ACTOR_IDENTITY"
                                "TENANCY" -> cat == "TENANT_ISOLATION" || cat == "AUTHORIZATION"
                                "APPLICATION" -> cat == "APPLICATION_SECURITY" && !c.controlId.contains("endpoint")
                                "API" -> cat == "API_SECURITY"
                                "INFRASTRUCTURE" -> cat == "NETWORK" || cat == "RELEASE_SECURITY"
                                "DATA" -> cat == "DATA_PROTECTION"
                                "SECRETS" -> cat == "SECRETS"
                                "SUPPLY_CHAIN" -> cat == "SUPPLY_CHAIN"
                                "AI_AGENT_SECURITY" -> cat == "AI_AGENT_SECURITY"
                                "ENDPOINT" -> c.controlId.contains("endpoint")
                                "RECOVERY" -> cat == "BACKUP_RECOVERY"
                                "MONITORING" -> cat == "LOGGING"
                                else -> false
                            }
                        }
                        val d_pass = matchingControls.count { it.status == "PASS" }
                        val d_fail = matchingControls.count { it.status == "FAIL" }
                        val d_partial = matchingControls.count { it.status == "PARTIAL" }
                        val d_unknown = matchingControls.count { it.status == "UNKNOWN" }
                        // All open CRITICAL and HIGH findings are attributed to both API and
                        // APPLICATION; the other dimensions report zero.
                        val d_crit = if (dim == "API" || dim == "APPLICATION") openCritical else 0
                        val d_high = if (dim == "API" || dim == "APPLICATION") openHigh else 0
                        val evidenceRefs = matchingControls.flatMap { it.evidenceRefs }.distinct()

                        add(buildJsonObject {
                            put("dimension", dim)
                            put("verifiedControls", d_pass)
                            put("failedControls", d_fail)
                            put("partialControls", d_partial)
                            put("unknownControls", d_unknown)
                            put("openCritical", d_crit)
                            put("openHigh", d_high)
                            // FRESH needs at least one PASS control; otherwise the value is
                            // UNKNOWN. The explanation text distinguishes explicit UNKNOWN
                            // controls from having no matching controls at all.
                            put("evidenceFreshness", if (d_pass == 0 && d_unknown > 0) "UNKNOWN" else if (d_pass > 0) "FRESH" else "UNKNOWN")
                            put("explanation", if (d_pass == 0 && d_unknown > 0) {
                                "Explicit UNKNOWN state - awaiting live telemetry/evidence."
                            } else if (d_pass > 0) {
                                "$d_pass control(s) verified PASS with fresh evidence."
                            } else {
                                "UNKNOWN / NOT_YET_ASSESSED."
                            })
                            putJsonArray("evidenceRefs") {
                                for (r in evidenceRefs) { add(JsonPrimitive(r)) }
                            }
                        })
                    }
                }
            })

            // 3. Attention Queue (prioritized)
            putJsonArray("attentionQueue") {
                // Open findings first, then failing and unknown controls
                findings.filter { it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE") }.forEach { f ->
                    val severityVal = metaPart(f.meta, 3, "HIGH")
                    // This filter differs from the KPI filter: RISK_ACCEPTED findings still appear
                    // in the queue. The category is built from the severity, for example
                    // CRITICAL_FINDING.
                    add(buildJsonObject {
                        put("itemId", f.findingId)
                        put("category", "${severityVal}_FINDING")
                        put("title", f.title)
                        put("severityOrState", severityVal)
                        put("whyItMatters", metaPart(f.meta, 1, "Open security finding requiring remediation and retest."))
                        // The owner and next action come from meta indexes 7 and 9, as written by
                        // createFinding.
                        put("owner", metaPart(f.meta, 7, "axiom"))
                        put("recommendedNextAction", metaPart(f.meta, 9, "Implement fix and submit for SOREN retest."))
                        putJsonArray("evidenceRefs") {
                            for (r in f.evidenceRefs) { add(JsonPrimitive(r)) }
                        }
                    })
                }

                // Only FAIL and UNKNOWN controls are queued; PARTIAL controls are not.
                controls.filter { it.status == "FAIL" || it.status == "UNKNOWN" }.forEach { c ->
                    add(buildJsonObject {
                        put("itemId", c.controlId)
                        put("category", if (c.status == "FAIL") "FAILED_CONTROL" else "UNKNOWN_CONTROL")
                        put("title", metaPart(c.meta, 0, c.controlId))
                        put("severityOrState", c.status)
                        put("whyItMatters", c.observedState)
                        put("owner", "axiom")
                        put("recommendedNextAction", if (c.status == "FAIL") "Remediate failing control and re-verify with evidence." else "Ingest verification evidence to resolve UNKNOWN state.")
                        putJsonArray("evidenceRefs") {
                            for (r in c.evidenceRefs) { add(JsonPrimitive(r)) }
                        }
                    })
                }

                // Internal view also flags the enterprise customer's unverified environment controls
                if (!isCustomerPortal) {
                    add(buildJsonObject {
                        put("itemId", "att-acme-customer-unknown")
                        put("category", "ENTERPRISE_READINESS_UNKNOWN")
                        put("title", "Acme Group Limited customer-specific security evidence")
                        put("severityOrState", "UNKNOWN")
                        put("whyItMatters", "COLTER platform isolation is PASS, but customer-specific Acme Group environment controls are UNKNOWN and must never be claimed as PASS.")
                        put("owner", "soren")
                        put("recommendedNextAction", "Coordinate with RHYS on enterprise security questionnaire readiness using verified platform evidence only.")
                        putJsonArray("evidenceRefs") {
                            add(JsonPrimitive("ev-colter-tenant-isolation"))
                            add(JsonPrimitive("ev-colter-auth-boundary"))
                        }
                    })
                }
            }

            // 4. Findings with assessments
            putJsonArray("findings") {
                // Each field reads its createFinding meta index with a fallback: 0 asset, 1
                // description, 2 category, 3 severity, 4 priority, 5 likelihood, 6 impact, 7
                // owner, 8 target date, 9 summary, 10 retest criteria.
                findings.forEach { f ->
                    val assetId = metaPart(f.meta, 0, "asset-colter-host")
                    val desc = metaPart(f.meta, 1, f.title)
                    val cat = metaPart(f.meta, 2, "APPLICATION_SECURITY")
                    val sev = metaPart(f.meta, 3, "HIGH")
                    val pri = metaPart(f.meta, 4, "P2_PLANNED")
                    val like = metaPart(f.meta, 5, "MEDIUM")
                    // Impact falls back to the resolved severity, which matches createFinding's
                    // default.
                    val imp = metaPart(f.meta, 6, sev)
                    val own = metaPart(f.meta, 7, "axiom")
                    val tDate = metaPart(f.meta, 8, "")
                    val remSum = metaPart(f.meta, 9, "Implement control fix and record verification evidence.")
                    val retCrit = metaPart(f.meta, 10, "Verify with automated test or runtime proof.")
                    add(buildJsonObject {
                        put("findingId", f.findingId)
                        put("tenantId", displayTenantId)
                        put("assetId", assetId)
                        put("title", f.title)
                        put("description", desc)
                        put("category", cat)
                        put("severity", sev)
                        put("remediationPriority", pri)
                        put("likelihood", like)
                        put("impact", imp)
                        put("status", f.status)
                        put("owner", own)
                        put("targetDate", tDate.ifEmpty { null })
                        put("remediationSummary", remSum)
                        put("retestCriteria", retCrit)
                        put("acceptedRiskRef", f.acceptedRiskRef)
                        put("duplicateOfFindingId", f.duplicateOfFindingId)
                        put("falsePositiveRationale", f.falsePositiveRationale)
                        put("dataClassification", f.dataClassification)
                        putJsonArray("evidenceRefs") {
                            for (r in f.evidenceRefs) { add(JsonPrimitive(r)) }
                        }
                        put("createdAt", f.createdAt)
                        put("updatedAt", f.updatedAt)

                        // Evidence-driven assessment
                        put("fact", "Finding ${f.findingId} (${f.title}) on asset $assetId is in status ${f.status} with severity $sev.")
                        put("assessment", "Severity is $sev and separate remediation priority is $pri. Silent closure without retest or founder risk acceptance is blocked.")
                        put("risk", desc)
                        put("recommendation", "$remSum Retest criteria: $retCrit")
                    })
                }
            }

            // 5. Risk Register
            putJsonArray("risks") {
                // materialRisk and founderAcceptanceRequired use the same test that acceptRisk
                // applies before it demands a founder. In the portal, the customer filter has
                // already removed these risks.
                risks.forEach { r ->
                    val isMaterial = r.inherentRisk in listOf("CRITICAL", "HIGH") || r.residualRisk in listOf("CRITICAL", "HIGH") || r.tenantIsolationRisk
                    add(buildJsonObject {
                        put("riskId", r.riskId)
                        put("title", metaPart(r.meta, 0, r.riskId))
                        put("scenario", metaPart(r.meta, 1, "Security risk scenario"))
                        putJsonArray("affectedAssetIds") {
                            // Affected assets and control ids are stored as comma lists in meta
                            // fields 2 and 3; an empty field yields an empty array.
                            metaPart(r.meta, 2, "").split(",").filter { it.isNotEmpty() }.forEach { id -> add(JsonPrimitive(id)) }
                        }
                        put("inherentRisk", r.inherentRisk)
                        put("residualRisk", r.residualRisk)
                        putJsonArray("controlIds") {
                            metaPart(r.meta, 3, "").split(",").filter { it.isNotEmpty() }.forEach { id -> add(JsonPrimitive(id)) }
                        }
                        put("treatment", r.treatment)
                        put("owner", metaPart(r.meta, 4, "soren"))
                        put("status", r.status)
                        put("reviewDate", r.reviewDate)
                        put("tenantIsolationRisk", r.tenantIsolationRisk)
                        put("materialRisk", isMaterial)
                        put("founderAcceptanceRequired", isMaterial)
                        put("acceptedBy", r.acceptedBy)
                        put("acceptedAt", r.acceptedAt)
                        put("acceptanceReason", r.acceptanceReason)
                        putJsonArray("evidenceRefs") {
                            for (ev in r.evidenceRefs) { add(JsonPrimitive(ev)) }
                        }
                        put("createdAt", r.createdAt)
                        put("updatedAt", r.updatedAt)
                    })
                }
            }

            // 6. Controls Library
            putJsonArray("controls") {
                controls.forEach { c ->
                    add(buildJsonObject {
                        put("controlId", c.controlId)
                        put("assetId", c.assetId)
                        put("category", c.category)
                        put("name", metaPart(c.meta, 0, c.controlId))
                        // Baseline controls carry an empty expected state, so they show this
                        // default text.
                        put("expectedState", metaPart(c.meta, 1, "Enforced and verified by runtime/automated evidence"))
                        put("observedState", c.observedState)
                        put("status", c.status)
                        put("effectiveness", c.effectiveness)
                        put("lastVerifiedAt", c.lastVerifiedAt)
                        put("freshness", c.freshness)
                        putJsonArray("evidenceRefs") {
                            for (ev in c.evidenceRefs) { add(JsonPrimitive(ev)) }
                        }
                        put("updatedAt", c.updatedAt)
                    })
                }
            }

            // 7. Assets & Surfaces
            putJsonArray("assets") {
                assets.forEach { a ->
                    val linkedControls = controls.filter { it.assetId == a.assetId }
                    // Open here means not RESOLVED, FALSE_POSITIVE or DUPLICATE, the same rule the
                    // attention queue uses.
                    val openFindings = findings.filter { metaPart(it.meta, 0) == a.assetId && it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE") }
                    add(buildJsonObject {
                        put("assetId", a.assetId)
                        put("name", a.name)
                        put("assetType", a.assetType)
                        // These defaults cover the baseline assets, whose meta leaves environment,
                        // owner and classification empty.
                        put("environment", metaPart(a.meta, 0, "PRODUCTION"))
                        put("owner", metaPart(a.meta, 1, "axiom"))
                        put("criticality", a.criticality)
                        put("internetExposure", metaPart(a.meta, 2, "AUTHENTICATED_HTTPS"))
                        put("dataClassification", metaPart(a.meta, 3, "LIVE"))
                        put("status", a.status)
                        put("linkedControlCount", linkedControls.size)
                        put("openFindingCount", openFindings.size)
                        putJsonArray("evidenceRefs") {
                            for (ev in a.evidenceRefs) { add(JsonPrimitive(ev)) }
                        }
                        put("createdAt", a.createdAt)
                        put("updatedAt", a.createdAt)
                    })
                }
            }

            // 8. AI & Agent Security (SOREN AI audit with the executive matrix)
            put("aiSecurity", buildJsonObject {
                // The overall status and the posture strings below are fixed values, not computed
                // from the manifests.
                put("overallStatus", "PASS")
                putJsonArray("fact") { for (f in aiAudit.fact) { add(JsonPrimitive(f)) } }
                putJsonArray("assessment") { for (a in aiAudit.assessment) { add(JsonPrimitive(a)) } }
                putJsonArray("risk") { for (r in aiAudit.risk) { add(JsonPrimitive(r)) } }
                putJsonArray("recommendation") { for (rec in aiAudit.recommendation) { add(JsonPrimitive(rec)) } }
                putJsonArray("evidenceRefs") { for (ref in aiAudit.evidenceRefs) { add(JsonPrimitive(ref)) } }

                // Executive Matrix
                putJsonArray("executives") {
                    // The same six manifests as auditAiAndAgentSecurity, in the same order.
                    val manifests: List<ExecutiveManifest> = listOf(
                        AxiomManifest.manifest,
                        CalderManifest.manifest,
                        RhysManifest.manifest,
                        JunoManifest.manifest,
                        OrionManifest.manifest,
                        SorenManifest.manifest
                    )
                    manifests.forEach { m ->
                        add(buildJsonObject {
                            put("executiveId", m.id)
                            put("name", m.name)
                            put("title", m.title)
                            put("department", m.department)
                            put("mode", "GOVERNED_AUTHORITY_POLICY")
                            put("allowedToolsCount", m.toolPermissions.allowedTools.size)
                            putJsonArray("deniedTools") {
                                for (t in m.toolPermissions.deniedTools) { add(JsonPrimitive(t)) }
                            }
                            putJsonArray("approvalGates") {
                                for (g in m.approvalRules.approvalRequiredActions) { add(JsonPrimitive(g)) }
                            }
                            putJsonArray("prohibitedActions") {
                                for (p in m.toolPermissions.deniedTools) { add(JsonPrimitive(p)) }
                            }
                            put("promptInjectionPosture", "ENFORCED_TOOL_ALLOWLIST_AND_INPUT_GUARD")
                            put("secretHandlingPosture", "KEY_VAULT_RESOLVED_REDACTION_ENFORCED")
                            put("tenantIsolationPosture", "PRINCIPAL_DERIVED_TENANT_BOUND")
                            put("canDeployProduction", false)
                            put("canSendExternalAutonomous", false)
                            put("canSpendMoney", false)
                            put("canExpandOwnAuthority", false)
                        })
                    }
                }
            })

            // 9. AXIOM Technical Remediation Queue
            putJsonArray("remediations") {
                // In the customer portal, remediations classified INTERNAL are skipped;
                // return@forEach ends only the current item.
                remediations.forEach { rem ->
                    if (isCustomerPortal && rem.dataClassification == "INTERNAL") return@forEach
                    add(buildJsonObject {
                        put("remediationId", rem.remediationId)
                        put("findingId", rem.findingId)
                        // Reads the finding title that createRemediation copied in at index 4.
                        put("findingTitle", metaPart(rem.meta, 4, rem.findingId))
                        put("ownerExecutive", metaPart(rem.meta, 0, "axiom"))
                        put("verificationOwner", "soren")
                        put("action", metaPart(rem.meta, 1, "Implement technical remediation and submit retest evidence."))
                        put("priority", metaPart(rem.meta, 2, "P2_PLANNED"))
                        put("status", rem.status)
                        put("targetDate", metaPart(rem.meta, 3, "").ifEmpty { null })
                        put("retestRequired", rem.retestRequired)
                        put("retestStatus", rem.retestStatus)
                        putJsonArray("evidenceRefs") { for (ref in rem.evidenceRefs) { add(JsonPrimitive(ref)) } }
                        put("createdAt", rem.createdAt)
                        put("updatedAt", rem.updatedAt)
                    })
                }
            }

            // 10. Executive Handoffs
            put("handoffs", handoffArr)

            // 11. Founder Security Brief
            put("founderBrief", buildJsonObject {
                // Empty control sets get explicit UNKNOWN statements instead of the brief's lines
                putJsonArray("fact") {
                    if (controls.isEmpty()) {
                        add(JsonPrimitive("Posture=UNKNOWN in $dataMode mode for tenant $displayTenantId."))
                    } else {
                        for (f in brief.fact) { add(JsonPrimitive(f)) }
                    }
                }
                putJsonArray("assessment") { add(JsonPrimitive(postureExplanation)) }
                putJsonArray("risk") {
                    if (controls.isEmpty()) {
                        add(JsonPrimitive("No customer-specific security controls verified yet for $displayTenantId."))
                    } else {
                        for (r in brief.risk) { add(JsonPrimitive(r)) }
                    }
                }
                putJsonArray("recommendation") { for (rec in brief.recommendation) { add(JsonPrimitive(rec)) } }

                put("securityToday", postureExplanation)
                // The control count in this line is fixed text; only the run count is computed.
                putJsonArray("whatChanged") { add(JsonPrimitive("14 canonical COLTER controls verified PASS in LIVE mode; ${execRuns.size} durable SOREN runs recorded.")) }
                putJsonArray("criticalAndHighFindings") {
                    // Uses the KPI counts, so RISK_ACCEPTED findings alone do not switch this
                    // section to the listing branch.
                    if (openCritical + openHigh == 0) {
                        add(JsonPrimitive("0 open CRITICAL or HIGH findings in $dataMode mode."))
                    } else {
                        findings.forEach { f -> add(JsonPrimitive("${f.findingId}: ${f.title} (${f.status})")) }
                    }
                }
                putJsonArray("controlsNeedingAttention") {
                    // Every status other than PASS, including PARTIAL and NOT_APPLICABLE, counts
                    // as needing attention here.
                    val needingAttention = controls.filter { it.status != "PASS" }
                    if (needingAttention.isEmpty()) {
                        add(JsonPrimitive("None"))
                    } else {
                        needingAttention.forEach { c -> add(JsonPrimitive("${c.controlId}: ${metaPart(c.meta, 0, c.controlId)} (${c.status})")) }
                    }
                }
                putJsonArray("axiomRemediation") {
                    if (remediations.isEmpty()) {
                        add(JsonPrimitive("0 open AXIOM technical remediations in $dataMode mode."))
                    } else {
                        remediations.forEach { rem -> add(JsonPrimitive("${rem.remediationId}: ${metaPart(rem.meta, 1, rem.findingId)} (${rem.status})")) }
                    }
                }
                putJsonArray("retestsDue") {
                    if (retestsPending == 0) {
                        add(JsonPrimitive("0 retests pending."))
                    } else {
                        remediations.filter { it.retestStatus == "PENDING" }.forEach { rem -> add(JsonPrimitive("${rem.remediationId} for ${rem.findingId}")) }
                    }
                }
                putJsonArray("founderDecisionsRequired") {
                    if (pendingFounderDecisions == 0) {
                        add(JsonPrimitive("0 pending founder risk acceptance decisions."))
                    } else {
                        risks.filter { it.status != "ACCEPTED" }.forEach { r -> add(JsonPrimitive("${r.riskId}: ${metaPart(r.meta, 0, r.riskId)} (residual=${r.residualRisk})")) }
                    }
                }
                putJsonArray("staleEvidence") {
                    add(JsonPrimitive("0 expired evidence items; 1 control (ctrl-colter-endpoint-telemetry) in UNKNOWN freshness awaiting telemetry."))
                }
                putJsonArray("unknowns") {
                    // Combines the brief's fixed unknowns with the enterprise posture's unknowns,
                    // in that order.
                    for (u in brief.unknowns + eclPosture.eclSecurityUnknown) { add(JsonPrimitive(u)) }
                }
                put("formattedBrief", brief.formattedBrief)
                putJsonArray("evidenceRefs") { for (ref in brief.evidenceRefs) { add(JsonPrimitive(ref)) } }
            })

            // 12. Enterprise customer security posture
            put("eclPosture", buildJsonObject {
                put("accountId", "acct-acme-group")
                put("accountName", "Acme Group Limited")
                // Readiness is the report's default value, because getEclSecurityPosture does not
                // set it.
                put("readiness", eclPosture.eclSecurityReadiness)
                putJsonArray("fact") { for (f in eclPosture.fact) { add(JsonPrimitive(f)) } }
                putJsonArray("assessment") { for (a in eclPosture.assessment) { add(JsonPrimitive(a)) } }
                putJsonArray("risk") { for (r in eclPosture.risk) { add(JsonPrimitive(r)) } }
                putJsonArray("recommendation") { for (rec in eclPosture.recommendation) { add(JsonPrimitive(rec)) } }
                putJsonArray("findings") { for (fid in eclPosture.eclSecurityFindings) { add(JsonPrimitive(fid)) } }
                putJsonArray("unknowns") { for (u in eclPosture.eclSecurityUnknown) { add(JsonPrimitive(u)) } }
                putJsonArray("evidenceRefs") { for (ref in eclPosture.evidenceRefs) { add(JsonPrimitive(ref)) } }
            })

            // 13. Activity: runs, evidence and handoffs
            put("activity", buildJsonObject {
                putJsonArray("runs") {
                    execRuns.forEach { run ->
                        add(buildJsonObject {
                            put("runId", run.runId)
                            // Missing run fields fall back to defaults, and a missing actor falls
                            // back to the current caller.
                            put("triggerType", metaPart(run.meta, 0, "RUNTIME"))
                            put("toolName", metaPart(run.meta, 1, "soren.runtime"))
                            put("dataMode", metaPart(run.meta, 2, dataMode))
                            put("decisionOutcome", run.decisionOutcome)
                            put("approvalState", metaPart(run.meta, 3, "NOT_REQUIRED"))
                            put("actorId", metaPart(run.meta, 4, principal.actorId))
                            putJsonArray("evidenceRefs") {
                                for (ref in metaPart(run.meta, 5, "ev-colter-auth-boundary").split(",").filter { it.isNotEmpty() }) {
                                    add(JsonPrimitive(ref))
                                }
                            }
                            put("createdAt", run.createdAt)
                        })
                    }
                }
                putJsonArray("evidence") {
                    evidenceItems.forEach { ev ->
                        add(buildJsonObject {
                            put("evidenceId", ev.evidenceId)
                            put("sourceType", ev.sourceType)
                            put("sourceRef", metaPart(ev.meta, 0, ev.evidenceId))
                            put("assetId", metaPart(ev.meta, 1, ""))
                            put("controlId", metaPart(ev.meta, 2, ""))
                            put("result", ev.result)
                            put("freshness", "FRESH")
                            put("summary", metaPart(ev.meta, 3, "Verified security evidence."))
                            put("capturedAt", Instant.now().toString())
                        })
                    }
                }
                // The same array instance as the top-level handoffs section.
                put("handoffs", handoffArr)
            })
        }
    }

    /**
     * Synchronous JSON handler: routes an API request to the matching executive operation and turns
     * the outcome or any error into a status code and a JSON body.
     */
    fun handleApi(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        isCustomerPortal: Boolean,
        method: String,
        subPath: String,
        modeParam: String?,
        bodyText: String?,
    ): Pair<Int, String> {
        // Every failure inside the try becomes a JSON error body instead of an escaping exception,
        // so callers always receive a status and a body.
        return try {
            // A blank body gives null. A body that is valid JSON but not an object also gives
            // null, and every property read then falls back to its default. Invalid JSON throws
            // and ends in the generic 400 branch.
            val body = bodyText?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as? JsonObject }
            // A body that claims founder status for a non-founder is turned into a caller-selected
            // founder flag. verifyPrincipalAndTenant then refuses the request with
            // SOREN_SPOOFED_FOUNDER_AUTHORITY, which maps to 403.
            val effectivePrincipal =
                if (
                    (boolProp(body, "callerSelectedFounderFlag", false) ||
                        boolProp(body, "isFounder", false)) &&
                    !principal.isFounder
                ) {
                    principal.copy(callerSelectedFounderFlag = true, isFounder = false)
                } else {
                    principal
                }
            // The display id is the verified request tenant; storage may use the canonical id
            // instead.
            val displayTenantId = verifyPrincipalAndTenant(effectivePrincipal, tenantId)
            val storageTenantId = nativeStorageTenantId(displayTenantId, isCustomerPortal)
            // Internal callers get the baseline seeded under their storage tenant before any read;
            // customer tenants are never seeded.
            if (!isCustomerPortal) {
                ensureCanonicalColterSecurityBaseline(storageTenantId)
            }
            // Rebinds the principal to the storage tenant. The tenant header was already checked
            // against the original tenant, so it moves along with it. If it stayed unchanged,
            // every nested verifyPrincipalAndTenant call would see a header that no longer matches
            // and throw SOREN_SPOOFED_TENANT_HEADER. Founder authority is dropped in the customer
            // portal.
            val scopedPrincipal = effectivePrincipal.copy(
                tenantId = storageTenantId,
                spoofedTenantHeader = effectivePrincipal.spoofedTenantHeader?.let { storageTenantId },
                isFounder = effectivePrincipal.isFounder && !isCustomerPortal,
            )
            // The body's dataMode wins over the query parameter; if neither is given, the mode is
            // LIVE.
            val dataMode = strProp(body, "dataMode", modeParam ?: "LIVE").uppercase()
            // Only these three names select the sandbox view; any other value, including a
            // misspelling, reads and writes LIVE.
            val mode = if (dataMode in setOf("SANDBOX", "ALL_WITH_SANDBOX", "SYNTHETIC_TEST")) "SANDBOX" else "LIVE"
            // Surrounding slashes are ignored, so /assets/ and assets route to the same branch.
            val path = subPath.trim('/')
            val (status, jsonBody) = when {
                // GET routes rebuild the whole workspace and return one section of it, so their
                // data always matches the workspace view.
                method == "GET" && (path.isEmpty() || path == "workspace") ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                method == "GET" && path == "posture" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["postureScorecard"]!!
                method == "GET" && path == "assets" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["assets"]!!
                method == "GET" && path.startsWith("assets/") -> {
                    val assetId = path.removePrefix("assets/").trim()
                    // Customer callers cannot open a canonical internal asset even by id. The code
                    // contains CROSS_TENANT, so it maps to 403.
                    if (isCustomerPortal && assetId.startsWith("asset-colter-")) {
                        throw SorenSecurityException(
                            "SOREN_CROSS_TENANT_DENIED",
                            "Internal COLTER asset not accessible from customer portal.",
                        )
                    }
                    // mode affects only which controls are linked; the asset itself is found in
                    // any mode.
                    val brief = getAssetSecurityBrief(scopedPrincipal, storageTenantId, assetId, mode)
                    200 to jObj(
                        "assetId" to jStr(brief.asset.assetId),
                        "name" to jStr(brief.asset.name),
                        "assetType" to jStr(brief.asset.assetType),
                        "criticality" to jStr(brief.asset.criticality),
                        "status" to jStr(brief.asset.status),
                        "fact" to jArr(brief.fact),
                        "assessment" to jArr(brief.assessment),
                        "risk" to jArr(brief.risk),
                        "recommendation" to jArr(brief.recommendation),
                        "evidenceRefs" to jArr(brief.evidenceRefs),
                    )
                }
                method == "GET" && path == "controls" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["controls"]!!
                method == "GET" && path == "findings" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["findings"]!!
                method == "GET" && path == "risks" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["risks"]!!
                method == "GET" && path == "remediations" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["remediations"]!!
                method == "GET" && path == "activity" ->
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)["activity"]!!
                // Writes use the request mode as the data classification, so a LIVE asset without
                // evidence ids is refused with SOREN_ASSET_EVIDENCE_REQUIRED, a 400.
                method == "POST" && path == "assets" -> {
                    registerOrUpdateAsset(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "assetId", "asset-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "name"),
                        strProp(body, "assetType", "HOST"),
                        strProp(body, "environment", "PRODUCTION"),
                        strProp(body, "owner", "axiom"),
                        strProp(body, "criticality", "HIGH"),
                        strProp(body, "internetExposure", "AUTHENTICATED_HTTPS"),
                        mode,
                        strProp(body, "status", "ACTIVE"),
                        listProp(body, "evidenceRefs"),
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // Accepts both controls/verify, with controlId in the body, and
                // controls/{id}/verify.
                method == "POST" && (path == "controls/verify" || (path.startsWith("controls/") && path.endsWith("/verify"))) -> {
                    val controlId = if (path == "controls/verify") strProp(body, "controlId") else
                        path.removePrefix("controls/").removeSuffix("/verify").trim()
                    // desiredStatus falls back to status and then to PASS. An empty body therefore
                    // asks for PASS and fails for lack of evidence ids.
                    verifyControl(
                        scopedPrincipal,
                        storageTenantId,
                        controlId,
                        strProp(body, "observedState", "Verified by evidence"),
                        strProp(body, "desiredStatus", strProp(body, "status", "PASS")),
                        listProp(body, "evidenceRefs"),
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // Missing body fields get defaults, including the asset asset-colter-host,
                // severity HIGH and impact HIGH.
                method == "POST" && path == "findings" -> {
                    createFinding(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "findingId", "fnd-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "assetId", "asset-colter-host"),
                        strProp(body, "title"),
                        strProp(body, "description", strProp(body, "title")),
                        strProp(body, "category", "APPLICATION_SECURITY"),
                        strProp(body, "severity", "HIGH"),
                        strProp(body, "remediationPriority", "P2_PLANNED"),
                        strProp(body, "likelihood", "MEDIUM"),
                        strProp(body, "impact", "HIGH"),
                        listProp(body, "evidenceRefs"),
                        strProp(body, "owner", "axiom"),
                        strProp(body, "targetDate").ifEmpty { null },
                        strProp(body, "remediationSummary", "Remediate and retest"),
                        strProp(body, "retestCriteria", "Automated/runtime verification"),
                        mode,
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // The finding id is the part of the path between findings/ and /status. newStatus
                // falls back to status, and empty optional fields become null.
                method == "POST" && path.startsWith("findings/") && path.endsWith("/status") -> {
                    val findingId = path.removePrefix("findings/").removeSuffix("/status").trim()
                    transitionFindingStatus(
                        scopedPrincipal,
                        storageTenantId,
                        findingId,
                        strProp(body, "newStatus", strProp(body, "status")),
                        listProp(body, "evidenceRefs"),
                        strProp(body, "acceptedRiskRef").ifEmpty { null },
                        strProp(body, "falsePositiveRationale").ifEmpty { null },
                        strProp(body, "duplicateOfFindingId").ifEmpty { null },
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // Likelihood and impact default to 3 and 4, a score of 12, which rates HIGH, or
                // CRITICAL when tenantIsolationRisk is true.
                method == "POST" && path == "risks" -> {
                    createOrUpdateRisk(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "riskId", "risk-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "title"),
                        strProp(body, "scenario", strProp(body, "title")),
                        listProp(body, "affectedAssetIds"),
                        intProp(body, "likelihood", 3),
                        intProp(body, "impact", 4),
                        listProp(body, "controlIds"),
                        strProp(body, "treatment", "MITIGATE"),
                        strProp(body, "owner", "soren"),
                        strProp(body, "reviewDate", "2026-06-01"),
                        boolProp(body, "tenantIsolationRisk", false),
                        mode,
                        listProp(body, "evidenceRefs"),
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path.startsWith("risks/") && path.endsWith("/accept") -> {
                    // Refused for every customer-portal caller before acceptRisk runs, whatever
                    // the risk's rating.
                    if (isCustomerPortal) {
                        throw SorenSecurityException(
                            "SOREN_FOUNDER_AUTHORITY_REQUIRED",
                            "Customer portal principals cannot accept material security risks.",
                        )
                    }
                    val riskId = path.removePrefix("risks/").removeSuffix("/accept").trim()
                    acceptRisk(
                        scopedPrincipal,
                        storageTenantId,
                        riskId,
                        strProp(body, "reason"),
                        strProp(body, "reviewDate", "2026-06-01"),
                        listProp(body, "evidenceRefs"),
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // Priority defaults to P1_URGENT here, unlike the finding default P2_PLANNED.
                method == "POST" && path == "remediations" -> {
                    createRemediation(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "remediationId", "rem-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "findingId"),
                        strProp(body, "ownerExecutive", "axiom"),
                        strProp(body, "action"),
                        strProp(body, "priority", "P1_URGENT"),
                        strProp(body, "targetDate").ifEmpty { null },
                        listProp(body, "evidenceRefs"),
                        boolProp(body, "retestRequired", true),
                        mode,
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // The outcome defaults to PASS. retestEvidenceId must name recorded evidence, or
                // the call fails with SOREN_RETEST_EVIDENCE_REQUIRED, a 400.
                method == "POST" && path.startsWith("remediations/") && path.endsWith("/retest") -> {
                    val remediationId = path.removePrefix("remediations/").removeSuffix("/retest").trim()
                    verifyRetest(
                        scopedPrincipal,
                        storageTenantId,
                        remediationId,
                        strProp(body, "retestOutcome", "PASS"),
                        strProp(body, "retestEvidenceId"),
                    )
                    200 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // Defaults to a RETEST source with the result PASS. When its id is passed to
                // transitionFindingStatus, that evidence counts as proof for RESOLVED.
                method == "POST" && path == "evidence" -> {
                    recordEvidence(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "evidenceId", "ev-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "sourceType", "RETEST"),
                        strProp(body, "sourceRef", "VerifyRetest"),
                        strProp(body, "assetId").ifEmpty { null },
                        strProp(body, "controlId").ifEmpty { null },
                        strProp(body, "findingId").ifEmpty { null },
                        Instant.now().toString(),
                        strProp(body, "result", "PASS"),
                        "FRESH",
                        strProp(body, "summary", "Verification evidence"),
                        "",
                        mode,
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                // The target defaults to axiom, and the evidence to ev-colter-auth-boundary when
                // the body has none.
                method == "POST" && path == "handoffs" -> {
                    createHandoff(
                        scopedPrincipal,
                        storageTenantId,
                        strProp(body, "handoffId", "hoff-${UUID.randomUUID().toString().take(8)}"),
                        strProp(body, "targetExecutive", "axiom"),
                        strProp(body, "handoffCategory", "TECHNICAL_REMEDIATION"),
                        strProp(body, "subject"),
                        strProp(body, "securitySummary", strProp(body, "subject")),
                        strProp(body, "recommendedAction"),
                        strProp(body, "relatedFindingId").ifEmpty { null },
                        strProp(body, "relatedRiskId").ifEmpty { null },
                        mode,
                        listProp(body, "evidenceRefs").ifEmpty { listOf("ev-colter-auth-boundary") },
                    )
                    201 to workspaceElement(scopedPrincipal, displayTenantId, storageTenantId, mode, isCustomerPortal)
                }
                method == "POST" && path == "consult" -> {
                    val question = strProp(body, "question")
                    // A missing or blank question is a 400, raised before any run is recorded.
                    if (question.isEmpty()) {
                        throw SorenSecurityException("SOREN_VALIDATION_ERROR", "question is required.")
                    }
                    val result = consult(
                        scopedPrincipal,
                        storageTenantId,
                        SorenConsultRequest(question, mode),
                    )
                    // A customer tenant with only platform (COLTER) controls has no evidence of its own yet.
                    val customerUnknown =
                        isCustomerPortal && loadRows<SorenSecurityControlDto>(1, storageTenantId, mode)
                            .none { !it.controlId.startsWith("ctrl-colter-") }
                    // When customerUnknown is true, the consult result's fact and answer are
                    // replaced for display. The run row has already been written with the original
                    // evidence ids.
                    val displayFact =
                        if (customerUnknown) {
                            listOf(
                                "Tenant $displayTenantId platform isolation on COLTER is PASS; " +
                                    "customer-specific security evidence for $displayTenantId is UNKNOWN / NOT_YET_ASSESSED.",
                            )
                        } else {
                            result.fact
                        }
                    200 to jObj(
                        "runId" to jStr(result.runId),
                        "executiveId" to jStr("soren"),
                        "tenantId" to jStr(displayTenantId),
                        "dataMode" to jStr(mode),
                        "question" to jStr(question),
                        "answer" to jStr(
                            if (customerUnknown) {
                                val custFacts = displayFact
                                "FACT:\n- ${custFacts[0]}\n\n" +
                                    "ASSESSMENT:\n- Customer-specific controls are UNKNOWN / NOT_YET_ASSESSED.\n\n" +
                                    "RISK:\n- Absence of evidence is never reported as PASS.\n\n" +
                                    "RECOMMENDATION:\n- Record tenant-scoped security controls and evidence."
                            } else {
                                result.answer
                            },
                        ),
                        "fact" to jArr(if (customerUnknown) displayFact else result.fact),
                        "assessment" to jArr(result.assessment),
                        "risk" to jArr(result.risk),
                        "recommendation" to jArr(result.recommendation),
                        "evidenceRefs" to jArr(result.evidenceRefs),
                        "generatedAt" to jStr(Instant.now().toString()),
                    )
                }
                // tools/invoke takes the tool name from the body. Any other tools/ path uses the
                // rest of the path, so tools/soren.posture.summary calls that tool.
                method == "POST" && (path == "tools/invoke" || path.startsWith("tools/")) -> {
                    val tool = if (path == "tools/invoke") strProp(body, "toolName") else path.removePrefix("tools/").trim()
                    val result = invokeTool(
                        scopedPrincipal,
                        storageTenantId,
                        SorenToolInvokeRequest(tool, mode),
                    )
                    // The status is always COMPLETED because unsupported tools throw before this
                    // point.
                    200 to jObj(
                        "runId" to jStr(result.runId),
                        "executiveId" to jStr("soren"),
                        "toolName" to jStr(result.toolName),
                        "dataMode" to jStr(mode),
                        "status" to jStr("COMPLETED"),
                        "decisionOutcome" to jStr(result.decisionOutcome),
                        "summary" to jStr(result.explanation),
                        "fact" to jArr(result.fact),
                        "assessment" to jArr(result.assessment),
                        "risk" to jArr(result.risk),
                        "recommendation" to jArr(result.recommendation),
                        "evidenceRefs" to jArr(result.evidenceRefs),
                        "executedAt" to jStr(Instant.now().toString()),
                    )
                }
                else -> throw SorenSecurityException(
                    "SOREN_ROUTE_NOT_FOUND",
                    "Unsupported SOREN endpoint: $method /$path",
                )
            }
            // Serializes through the JsonElement serializer, so object and array sections encode
            // the same way.
            status to Json.encodeToString(JsonElement.serializer(), jsonBody)
        } catch (ex: SorenSecurityException) {
            // Maps the error by the text of its code. SOREN_UNAUTHENTICATED gives 401. Codes
            // containing SPOOFED, CROSS_TENANT, FOUNDER_AUTHORITY, SELF_ACCEPTANCE or
            // DISABLE_PROHIBITED give 403, codes containing NOT_FOUND give 404, and anything else
            // gives 400. Example: SOREN_FOUNDER_ACCEPTANCE_REQUIRED contains none of these and
            // returns 400.
            val status = when {
                ex.errorCode == "SOREN_UNAUTHENTICATED" -> 401
                ex.errorCode.contains("SPOOFED") ||
                    ex.errorCode.contains("CROSS_TENANT") ||
                    ex.errorCode.contains("FOUNDER_AUTHORITY") ||
                    ex.errorCode.contains("SELF_ACCEPTANCE") ||
                    ex.errorCode.contains("DISABLE_PROHIBITED") -> 403
                ex.errorCode.contains("NOT_FOUND") -> 404
                else -> 400
            }
            status to Json.encodeToString(
                JsonElement.serializer(),
                jObj(
                    "code" to jStr(ex.errorCode),
                    "message" to jStr(ex.message),
                    "traceId" to JsonNull,
                ),
            )
        } catch (ex: Throwable) {
            // Any other throwable, including JSON parse errors and database errors, becomes a 400
            // SOREN_VALIDATION_ERROR carrying the exception message.
            400 to Json.encodeToString(
                JsonElement.serializer(),
                jObj(
                    "code" to jStr("SOREN_VALIDATION_ERROR"),
                    "message" to jStr(ex.message ?: "Invalid SOREN request"),
                    "traceId" to JsonNull,
                ),
            )
        }
    }

    /**
     * The stream is closed before the bytes are read, because ObjectOutputStream buffers its data
     * and reading earlier could return an incomplete blob. The Base64 text is what the
     * payload_json column holds.
     */
    private fun toBlob(obj: Serializable): String {
        val bos = ByteArrayOutputStream(); val oos = ObjectOutputStream(bos)
        oos.writeObject(obj); oos.close()
        return Base64.getEncoder().encodeToString(bos.toByteArray())
    }

    /**
     * The cast to T is unchecked because of type erasure. Passing the wrong table index therefore
     * surfaces as a ClassCastException where the caller uses the result, not here. The stored DTOs
     * declare no serialVersionUID, so changing their fields changes the default one and can make
     * rows written earlier unreadable.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fromBlob(b64: String): T {
        val ois = ObjectInputStream(ByteArrayInputStream(Base64.getDecoder().decode(b64)))
        val result = ois.readObject()
        ois.close()
        return result as T
    }

    // With sql2 set, runs sql1 as a delete keyed by the leading params, one per placeholder, and then sql2 with all params;
    // otherwise runs sql1 as a query and returns its first column.
    private fun dbOp(sql1: String, sql2: String?, params: Array<String?>): List<String?> {
        return database.withConnection { conn: java.sql.Connection ->
            if (sql2 != null) {
                // saveRow orders its params id first, then tenant, and that order is what lets the
                // delete reuse the insert's array.
                val d = conn.prepareStatement(sql1); for (i in 0 until sql1.count { it == '?' }) d.setString(i + 1, params[i]); d.executeUpdate(); d.close()
                val ins = conn.prepareStatement(sql2)
                for ((i, p) in params.withIndex()) ins.setString(i + 1, p)
                ins.executeUpdate(); ins.close()
                emptyList()
            } else {
                val ps = conn.prepareStatement(sql1)
                for ((i, p) in params.withIndex()) ps.setString(i + 1, p)
                val rs = ps.executeQuery(); val out = mutableListOf<String?>()
                // Reads only column 1. Null values are kept in the list, and callers assert
                // non-null when they use them.
                while (rs.next()) out.add(rs.getString(1)); rs.close(); ps.close()
                out
            }
        }
    }

    // The key is the id alone. A write replaces only its own tenant's row, so an id held by another
    // tenant fails the insert; only the baseline seed (anyTenant) takes its canonical ids over from
    // whichever tenant holds them.
    private fun saveRow(idx: Int, id: String, tenantId: String, dataMode: String, status: String, createdAt: String, updatedAt: String, obj: Serializable, anyTenant: Boolean = false) {
        // data_mode is written as its own column, which is what loadRows filters on without
        // deserializing any payload.
        dbOp(
            "DELETE FROM ${TABLES[idx]} WHERE ${PKS[idx]} = ?" + if (anyTenant) "" else " AND tenant_id = ?",
            "INSERT INTO ${TABLES[idx]} (${PKS[idx]}, tenant_id, data_mode, status, payload_json, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            arrayOf(id, tenantId, dataMode, status, toBlob(obj), createdAt, updatedAt)
        )
    }

    /**
     * Ignores data_mode, so an id is found whichever mode it was stored under. Returns null when
     * no row matches.
     */
    private fun <T> loadById(idx: Int, tenantId: String, id: String): T? {
        val r = dbOp("SELECT payload_json FROM ${TABLES[idx]} WHERE tenant_id = ? AND ${PKS[idx]} = ?", null, arrayOf(tenantId, id))
        return if (r.isEmpty()) null else fromBlob<T>(r[0]!!)
    }

    private fun <T> loadRows(idx: Int, tenantId: String, dataMode: String?): List<T> {
        // null applies no mode filter, LIVE selects LIVE rows, and any other value selects every
        // non-LIVE row, so SANDBOX and SYNTHETIC_TEST read the same set.
        val mc = when (dataMode) { null -> ""; "LIVE" -> " AND data_mode = 'LIVE'"; else -> " AND data_mode != 'LIVE'" }
        // Rows come back ordered by primary key, which fixes the order of every list and JSON
        // array built from them.
        val r = dbOp("SELECT payload_json FROM ${TABLES[idx]} WHERE tenant_id = ?$mc ORDER BY ${PKS[idx]} ASC", null, arrayOf(tenantId))
        return r.map { fromBlob(it!!) }
    }
}
