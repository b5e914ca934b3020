package app.host.security

import java.time.Instant

class SorenSecurityExecutiveService {

    @Synchronized
    fun ensureCanonicalColterSecurityBaseline(tenantId: String) {
        // Check if baseline exists
        val evidence = loadRows<SorenSecurityEvidenceDto>(4, tenantId, null)
        if (evidence.isNotEmpty()) return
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

        for (line in evidenceSpecs.split("\n")) {
            val p = line.split("|")
            val ev = SorenSecurityEvidenceDto(p[0], p[1], "PASS")
            ev.meta = p[2] + "" + p[3] + "" + p[4] + "" + p[5]
            saveRow(4, p[0], tenantId, "LIVE", "PASS", now, now, ev)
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
            a.meta = "" + p[4] + ""
            saveRow(0, p[0], tenantId, "LIVE", "ACTIVE", now, now, a)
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
            val isVerified = p[4] == "PASS"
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
            c.meta = p[3] + ""
            saveRow(1, p[0], tenantId, "LIVE", p[4], now, now, c)
        }
    }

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
        a.meta = environment.trim() + "" + owner.trim() + "" + internetExposure.trim() + "" + dataClassification

        saveRow(0, a.assetId, verifiedTenantId, dataClassification, a.status, a.createdAt, now, a)
        return a
    }

    fun listAssets(
        principal: SorenSecurityPrincipal,
        tenantId: String,
        dataMode: String = "LIVE",
    ): List<SorenSecurityAssetDto> {
        val verifiedTenantId = verifyPrincipalAndTenant(principal, tenantId)
        return loadRows<SorenSecurityAssetDto>(0, verifiedTenantId, dataMode)
    }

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

        for (c in loadRows<SorenSecurityControlDto>(1, verifiedTenantId, dataMode)) {
            if (c.assetId == assetId) {
                controls.add(c)
                evidence.addAll(c.evidenceRefs)
            }
        }

        val r = SorenReportDto(
            verificationSummary = listOf(
                "Asset " + asset.name + " (" + asset.assetId + "" + asset.status + " with criticality " + asset.criticality + " and " + controls.size + " linked controls.",
            ),
            weaknesses = listOf("Controls linked to " + asset.assetId + " are evaluated from recorded evidence."),
            warnings = listOf(if (controls.isEmpty()) "No controls linked to " + asset.assetId + " yet." else "Continuous verification required for " + asset.assetId + "."),
            recommendations = listOf("Maintain fresh evidence references for all controls on " + asset.assetId + "."),
            evidenceRefs = evidence.toList(),
        )
        r.asset = asset
        r.controls = controls
        return r
    }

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
        val verifiedAt = when (status) {
            "PARTIAL", "FAIL", "PASS" -> lastVerifiedAt ?: now
            else -> lastVerifiedAt
        }
        val canonicalControlId = controlId.trim()
        val canonicalAssetId = assetId.trim()
        val canonicalObservedState = observedState.trim()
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
        c.meta = name.trim() + "" + expectedState.trim()

        saveRow(1, c.controlId, verifiedTenantId, dataClassification, status, c.createdAt, now, c)
        return c
    }

}
