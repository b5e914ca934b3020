package app.host.commercial

import app.host.persistence.Database
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class JunoCommunityPortalService(
    private val database: Database? = null,
    private val sqlServerJdbcUrl: String? = null,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    },
) {
    private val stateByTenant = ConcurrentHashMap<String, PersistedJunoCommunityState>()

    fun submitActorProfile(
        tenantId: String,
        profileVersion: Int,
        corporateBoardAddress: String,
        legalName: String,
        roleLabel: String,
        yearsBuildingAi: Int,
        bio: String,
        personaPrompt: String? = null,
    ): JunoActorProfileDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(profileVersion >= 1) { "profileVersion must be >= 1" }
        require(corporateBoardAddress.isNotBlank()) { "corporateBoardAddress is required" }
        require(legalName.isNotBlank()) { "legalName is required" }
        require(roleLabel.isNotBlank()) { "roleLabel is required" }
        require(yearsBuildingAi >= 0) { "yearsBuildingAi must be >= 0" }
        require(bio.isNotBlank()) { "bio is required" }

        val tenant = tenantId.trim()
        val state = getState(tenant)

        val profile = JunoActorProfileDto(
            tenantId = tenant,
            profileVersion = profileVersion,
            corporateBoardAddress = corporateBoardAddress.trim(),
            legalName = legalName.trim(),
            roleLabel = roleLabel.trim(),
            yearsBuildingAi = yearsBuildingAi,
            bio = bio.trim(),
            personaPrompt = personaPrompt?.trim(),
            submittedAt = Instant.now().toString(),
        )

        val sameVersion = state.currentActorProfile?.takeIf { it.profileVersion == profileVersion }
        val nextProfile =
            sameVersion ?: profile
        val nextState = state.copy(
            currentActorProfile = nextProfile,
            updatedAt = Instant.now().toString(),
        )

        saveState(tenant, nextState, eventType = "actor_profile_submitted", aggregateId = "actor-profile:$tenant:$profileVersion")
        return nextProfile
    }

    fun upsertActorServiceAgreement(
        tenantId: String,
        actorId: String,
        agreed: Boolean,
        agreementVersion: String,
        notes: String? = null,
    ): JunoActorServiceAgreementDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(actorId.isNotBlank()) { "actorId is required" }
        require(agreementVersion.isNotBlank()) { "agreementVersion is required" }

        val tenant = tenantId.trim()
        val state = getState(tenant)
        val nextAgreement = JunoActorServiceAgreementDto(
            tenantId = tenant,
            actorId = actorId.trim(),
            agreed = agreed,
            agreementVersion = agreementVersion.trim(),
            updatedAt = Instant.now().toString(),
            notes = notes?.trim(),
        )

        val nextAgreements = state.serviceAgreements.filterNot {
            it.tenantId == nextAgreement.tenantId && it.actorId == nextAgreement.actorId
        } + nextAgreement

        val nextState = state.copy(
            serviceAgreements = nextAgreements.sortedWith(compareBy({ it.actorId }, { it.agreementVersion })),
            updatedAt = Instant.now().toString(),
        )

        saveState(
            tenantId = tenant,
            state = nextState,
            eventType = "juno_service_agreement_${if (agreed) "granted" else "revoked"}",
            aggregateId = "advisory:service-agreement:$tenant:${actorId.trim()}",
        )

        return nextAgreement
    }

    fun getAdvisement(tenantId: String): JunoAdvisoryAdvisementResponse {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val tenant = tenantId.trim()
        val state = getState(tenant)
        return buildAdvisement(state)
    }

    fun submitEvidenceDocument(
        tenantId: String,
        actorId: String,
        evidenceId: String,
        title: String,
        category: String,
        summary: String,
        source: String? = null,
        capturedAt: String? = null,
        verificationState: String? = null,
        aggregateHint: String? = null,
    ): JunoEvidenceDocumentDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(actorId.isNotBlank()) { "actorId is required" }
        require(evidenceId.isNotBlank()) { "evidenceId is required" }
        require(title.isNotBlank()) { "title is required" }
        require(category.isNotBlank()) { "category is required" }
        require(summary.isNotBlank()) { "summary is required" }

        val tenant = tenantId.trim()
        val state = getState(tenant)
        val evidenceOwnerId = "community:${actorId.trim()}"
        val document = JunoEvidenceDocumentDto(
            tenantId = tenant,
            ownerId = evidenceOwnerId,
            evidenceId = evidenceId.trim(),
            title = title.trim(),
            category = category.trim(),
            summary = summary.trim(),
            source = source?.trim(),
            capturedAt = capturedAt?.trim() ?: Instant.now().toString(),
            verificationState = verificationState?.trim()?.ifBlank { "PENDING_REVIEW" } ?: "PENDING_REVIEW",
            aggregateHint = aggregateHint?.trim(),
        )

        val nextEvidenceDocuments = state.evidenceDocuments + document
        val nextState = state.copy(
            evidenceDocuments = nextEvidenceDocuments.sortedByDescending { it.capturedAt },
            updatedAt = Instant.now().toString(),
        )

        saveState(
            tenantId = tenant,
            state = nextState,
            eventType = "juno_evidence_document_added",
            aggregateId = "evidence:$tenant:${document.evidenceId}",
        )

        return document
    }

    fun getEvidenceVault(
        tenantId: String,
        actorId: String,
    ): JunoEvidenceVaultResponse {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(actorId.isNotBlank()) { "actorId is required" }

        val tenant = tenantId.trim()
        val state = getState(tenant)
        val documents = state.evidenceDocuments
            .asSequence()
            .filter { it.ownerId == "community:${actorId.trim()}" }
            .sortedByDescending { it.capturedAt }
            .toList()

        return JunoEvidenceVaultResponse(documents = documents)
    }

    fun deleteEvidenceDocument(
        tenantId: String,
        actorId: String,
        evidenceId: String,
    ) {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(actorId.isNotBlank()) { "actorId is required" }
        require(evidenceId.isNotBlank()) { "evidenceId is required" }

        val tenant = tenantId.trim()
        val actor = actorId.trim()
        val eid = evidenceId.trim()
        val state = getState(tenant)

        val remaining = state.evidenceDocuments
            .filterNot { it.ownerId == "community:$actor" && it.evidenceId == eid }

        if (remaining.size == state.evidenceDocuments.size) return

        val nextState = state.copy(
            evidenceDocuments = remaining.sortedByDescending { it.capturedAt },
            updatedAt = Instant.now().toString(),
        )

        saveState(
            tenantId = tenant,
            state = nextState,
            eventType = "juno_evidence_document_deleted",
            aggregateId = "evidence:$tenant:$eid",
        )
    }

    private fun loadFromPersistence(tenantId: String): PersistedJunoCommunityState? {
        val decisionId = decisionIdFor(tenantId)
        // The JDBC URL is only consulted when no database is configured.
        val rawJson = (if (database != null) {
            database.withConnection { conn ->
                conn.prepareStatement(
                    "SELECT decision_json FROM commercial_decision WHERE decision_id = ? AND tenant_id = ?",
                ).use { stmt ->
                    stmt.setString(1, decisionId)
                    stmt.setString(2, tenantId)
                    stmt.executeQuery().use { rs ->
                        if (rs.next()) rs.getString("decision_json") else null
                    }
                }
            }
        } else {
            sqlServerJdbcUrl?.takeIf { it.isNotBlank() }?.let { jdbcUrl ->
                DriverManager.getConnection(jdbcUrl).use { conn ->
                    conn.prepareStatement(
                        "SELECT decision_json FROM commercial_decision WHERE decision_id = ? AND tenant_id = ?",
                    ).use { stmt ->
                        stmt.setString(1, decisionId)
                        stmt.setString(2, tenantId)
                        stmt.executeQuery().use { rs -> if (rs.next()) rs.getString("decision_json") else null }
                    }
                }
            }
        }) ?: return null

        return runCatching {
            json.decodeFromString<PersistedJunoCommunityState>(rawJson)
        }.getOrNull()
    }

    private fun saveState(
        tenantId: String,
        state: PersistedJunoCommunityState,
        eventType: String,
        aggregateId: String,
    ) {
        stateByTenant[tenantId] = state

        val decisionId = decisionIdFor(tenantId)
        val payload = json.encodeToString(state)
        val timestamp = state.updatedAt
        val eventId = "juno-evt-${UUID.randomUUID()}"
        val contentHash = sha256Hex("$eventType|$aggregateId|$payload")

        if (database != null) {
            database.transaction { conn ->
                val updated = conn.prepareStatement(
                    """
                    UPDATE commercial_decision
                    SET decided_at = ?, decision_json = ?
                    WHERE decision_id = ? AND tenant_id = ?
                    """.trimIndent(),
                ).use { stmt ->
                    stmt.setString(1, timestamp)
                    stmt.setString(2, payload)
                    stmt.setString(3, decisionId)
                    stmt.setString(4, tenantId)
                    stmt.executeUpdate()
                }

                if (updated == 0) {
                    conn.prepareStatement(
                        """
                        INSERT INTO commercial_decision (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                        VALUES (?, ?, ?, ?, ?)
                        """.trimIndent(),
                    ).use { stmt ->
                        stmt.setString(1, decisionId)
                        stmt.setString(2, tenantId)
                        stmt.setString(3, "juno")
                        stmt.setString(4, timestamp)
                        stmt.setString(5, payload)
                        stmt.executeUpdate()
                    }
                }

                conn.prepareStatement(
                    """
                    INSERT INTO commercial_audit_event (event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                ).use { stmt ->
                    stmt.setString(1, eventId)
                    stmt.setString(2, tenantId)
                    stmt.setString(3, eventType)
                    stmt.setString(4, "juno_community")
                    stmt.setString(5, aggregateId)
                    stmt.setString(6, payload)
                    stmt.setString(7, contentHash)
                    stmt.setString(8, timestamp)
                    stmt.executeUpdate()
                }
            }
        } else {
            sqlServerJdbcUrl?.takeIf { it.isNotBlank() }?.let { jdbcUrl ->
                DriverManager.getConnection(jdbcUrl).use { conn ->
                    val upsertSql = """
                        MERGE INTO commercial_decision AS target
                        USING (SELECT ? AS decision_id) AS source
                        ON target.decision_id = source.decision_id
                        WHEN MATCHED THEN
                            UPDATE SET decided_at = ?, decision_json = ?
                        WHEN NOT MATCHED THEN
                            INSERT (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                            VALUES (?, ?, 'juno', ?, ?);
                    """.trimIndent()

                    conn.prepareStatement(upsertSql).use { stmt ->
                        stmt.setString(1, decisionId)
                        stmt.setString(2, timestamp)
                        stmt.setString(3, payload)
                        stmt.setString(4, decisionId)
                        stmt.setString(5, tenantId)
                        stmt.setString(6, timestamp)
                        stmt.setString(7, payload)
                        stmt.executeUpdate()
                    }

                    conn.prepareStatement(
                        """
                        INSERT INTO commercial_audit_event (event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                        """.trimIndent(),
                    ).use { stmt ->
                        stmt.setString(1, eventId)
                        stmt.setString(2, tenantId)
                        stmt.setString(3, eventType)
                        stmt.setString(4, "juno_community")
                        stmt.setString(5, aggregateId)
                        stmt.setString(6, payload)
                        stmt.setString(7, contentHash)
                        stmt.setString(8, timestamp)
                        stmt.executeUpdate()
                    }
                }
            }
        }
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
