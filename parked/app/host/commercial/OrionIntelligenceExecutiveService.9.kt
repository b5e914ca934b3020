package app.host.commercial

import java.sql.Connection
import java.util.UUID

class OrionIntelligenceExecutiveService {

    // Runs inside the connection opened by registerSource.
    private fun registerSourceBlock(
        normalizedTenant: String,
        request: OrionRegisterSourceRequest,
        classification: OrionDataClassification,
        locator: String,
        displayName: String,
        nowIso: String,
        actorId: String,
        conn: Connection,
    ): OrionSourceDto {
        ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
        val existingSources = listSourcesInternal(conn, normalizedTenant, classification)
        val code = request.canonicalSourceCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: "SRC-CUSTOM-" + UUID.randomUUID().toString().take(6).uppercase()

        // The same locator and type may not be registered under another source code.
        val duplicateLocator = existingSources.firstOrNull {
            // A locator already held by this same code is not a duplicate, which lets a source be
            // registered again with new settings.
            it.locator.equals(locator, ignoreCase = true) &&
                it.sourceType.equals(request.sourceType.trim(), ignoreCase = true) &&
                !it.canonicalSourceCode.equals(code, ignoreCase = true)
        }
        if (duplicateLocator != null) {
            throw OrionValidationException(
                "Duplicate source locator '$locator' (${request.sourceType}) is already registered under '${duplicateLocator.canonicalSourceCode}'."
            )
        }

        val existing = existingSources.firstOrNull { it.canonicalSourceCode.equals(code, ignoreCase = true) }
        // A re-registered code keeps its stored id and createdAt, so the upsert below updates that
        // row instead of adding one; new ids join the last six tenant characters with the
        // lowercased code.
        val sourceId = existing?.sourceId ?: "orion-src-${normalizedTenant.takeLast(6)}-${code.lowercase()}"

        val dto = OrionSourceDto(
            sourceId,
            normalizedTenant,
            code,
            displayName,
            request.sourceType.trim().uppercase(),
            request.trustLevel,
            request.rightsPosture,
            request.collectionMethod.trim().uppercase(),
            locator,
            request.costCategory.trim().uppercase(),
            OrionFreshnessState.FRESH,
            request.refreshFrequencyHours.coerceIn(1, 8760),
            nowIso,
            "ACTIVE",
            classification,
            actorId,
            existing?.createdAt ?: nowIso,
            nowIso,
        )
        upsertSourceInternal(conn, dto)
        // The audit entry shares the connection, so it is written with the upsert on the same
        // connection.
        recordCommercialAudit(
            conn,
            normalizedTenant,
            "ORION_SOURCE_REGISTERED",
            dto.sourceId,
            mapOf(
                "sourceId" to dto.sourceId,
                "canonicalSourceCode" to dto.canonicalSourceCode,
                "locator" to dto.locator,
                "rightsPosture" to dto.rightsPosture.name,
                "actorId" to actorId,
            ),
            nowIso,
        )
        return dto
    }

    // Runs inside the connection opened by recordClaim.
    private fun recordClaimBlock(
        normalizedTenant: String,
        request: OrionRecordClaimRequest,
        classification: OrionDataClassification,
        title: String,
        excerpt: String,
        nowIso: String,
        actorId: String,
        statement: String,
        conn: Connection,
    ): OrionIntelligenceClaimDto {
        ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
        val sources = listSourcesInternal(conn, normalizedTenant, classification)

        // Each requested id may match either a canonical source code or a source id.
        val matchedSources = request.supportingSourceIds.mapNotNull { requestedId ->
            sources.firstOrNull {
                it.canonicalSourceCode.equals(requestedId.trim(), ignoreCase = true) ||
                    it.sourceId.equals(requestedId.trim(), ignoreCase = true)
            }
        }
        // Each requested id maps to a source or is dropped, so a size mismatch means at least one
        // id matched nothing; one source named twice counts twice and passes.
        if (matchedSources.size != request.supportingSourceIds.size) {
            throw OrionValidationException("All supportingSourceIds must reference registered, active ORION sources in the current mode.")
        }

        val code = request.canonicalCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: "CLM-" + UUID.randomUUID().toString().take(6).uppercase()
        // Evidence code mirrors the claim code, so "CLM-7F3A2B" gives "EV-7F3A2B"; a
        // caller-supplied code without the prefix is kept whole, as "Q1" gives "EV-Q1".
        val evCode = "EV-" + code.removePrefix("CLM-")
        // Only the first matched source feeds the evidence row; the match check above throws when
        // supportingSourceIds and the matched list differ in size, so an empty request leaves this
        // list empty and first() throws.
        val primarySource = matchedSources.first()

        val evidenceDto = OrionEvidenceItemDto(
            "orion-ev-${normalizedTenant.takeLast(6)}-${evCode.lowercase()}",
            normalizedTenant,
            primarySource.canonicalSourceCode,
            evCode,
            request.domain.trim().uppercase(),
            "Evidence for $title",
            excerpt,
            primarySource.locator,
            request.factKind,
            "SUPPORTS",
            primarySource.trustLevel,
            primarySource.freshnessState,
            nowIso,
            null,
            null,
            classification,
            actorId,
        )
        upsertEvidenceInternal(conn, evidenceDto)

        val contradictingIds = mutableListOf<String>()
        val contradictionText = request.contradictingObservation?.trim()?.takeIf { it.isNotEmpty() }
        if (contradictionText != null) {
            // The contradicting evidence code extends the supporting one, so each claim has at
            // most one such item.
            val contraEvCode = "$evCode-CONTRA"
            val contraEv = OrionEvidenceItemDto(
                "orion-ev-${normalizedTenant.takeLast(6)}-${contraEvCode.lowercase()}",
                normalizedTenant,
                primarySource.canonicalSourceCode,
                contraEvCode,
                request.domain.trim().uppercase(),
                "Contradicting observation for $title",
                contradictionText,
                primarySource.locator,
                OrionFactKind.FACT,
                "CONTRADICTS",
                OrionConfidenceBand.MEDIUM,
                OrionFreshnessState.FRESH,
                nowIso,
                null,
                null,
                classification,
                actorId,
            )
            upsertEvidenceInternal(conn, contraEv)
            contradictingIds.add(contraEvCode)
        }

        // Confidence is computed only after the contradiction step, because a contradiction
        // changes its input.
        val (band, score, rationale) = calculateDeterministicConfidence(
            matchedSources,
            request.factKind,
            request.isSelfObserved,
            contradictingIds.isNotEmpty(),
        )

        val claimDto = OrionIntelligenceClaimDto(
            "orion-clm-${normalizedTenant.takeLast(6)}-${code.lowercase()}",
            normalizedTenant,
            code,
            request.domain.trim().uppercase(),
            request.entityId?.trim()?.takeIf { it.isNotEmpty() },
            title,
            statement,
            request.factKind,
            band,
            score,
            rationale,
            // The claim is only as fresh as its least fresh source.
            matchedSources.map { it.freshnessState }.minByOrNull { it.ordinal } ?: OrionFreshnessState.FRESH,
            request.isSelfObserved || request.factKind == OrionFactKind.HYPOTHESIS,
            contradictingIds.isNotEmpty(),
            contradictionText,
            listOf(evCode),
            contradictingIds,
            matchedSources.map { it.canonicalSourceCode },
            if (contradictingIds.isNotEmpty()) "CHALLENGED" else "PUBLISHED",
            null,
            classification,
            actorId,
            nowIso,
            nowIso,
        )
        upsertClaimInternal(conn, claimDto)
        recordCommercialAudit(
            conn,
            normalizedTenant,
            "ORION_CLAIM_RECORDED",
            claimDto.claimId,
            mapOf(
                "claimId" to claimDto.claimId,
                "canonicalCode" to claimDto.canonicalCode,
                "factKind" to claimDto.factKind.name,
                "confidenceBand" to claimDto.confidenceBand.name,
                "actorId" to actorId,
            ),
            nowIso,
        )
        return claimDto
    }

}
