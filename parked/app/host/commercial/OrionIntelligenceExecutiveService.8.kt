package app.host.commercial

import java.time.Instant

class OrionIntelligenceExecutiveService(
  private val clock: () -> Instant = { Instant.now() }
) {
  /**
   * Builds the detail view of one tracked entity, matched by id, canonical code, code prefix or name,
   * together with its related claims, evidence, sources, changes, signals, recommendations and handoffs.
   */
  @Synchronized
  fun entityDetail(
    tenantId: String,
    dataMode: OrionDataMode,
    classification: OrionDataClassification,
    entityIdOrCode: String
  ): OrionEntityDetailDto {
    // A blank tenant falls back to the local development tenant instead of failing. A blank entity
    // key is rejected instead.
    val normalizedTenant = tenantId.trim().ifBlank { "tenant-local-dev" }
    val needle = entityIdOrCode.trim().ifBlank { throw OrionValidationException("Entity ID or code is required.") }
    return withConnection { conn ->
      ensureBaselineSeeded(conn, normalizedTenant, dataMode)
      // The first entity that matches in list order wins, so a name or prefix match on an earlier
      // entity takes precedence over an exact id match later in the list. The prefix rule lets a
      // derived code like "ABC-7" resolve to the entity with code "ABC".
      val entity = listEntitiesInternal(conn, normalizedTenant, classification).firstOrNull {
        it.entityId.equals(needle, true) ||
          it.canonicalCode.equals(needle, true) ||
          needle.startsWith(it.canonicalCode + "-", true) ||
          it.name.equals(needle, true)
      } ?: throw OrionValidationException("Tracked entity '$entityIdOrCode' not found in tenant '$normalizedTenant' ($dataMode).", 404)
      val sources = listSourcesInternal(conn, normalizedTenant, classification)
      val evidence = listEvidenceInternal(conn, normalizedTenant, classification)
      val claims = listClaimsInternal(conn, normalizedTenant, classification).filter {
        // Claims are related by entity id, canonical code, or any shared source, so a claim citing
        // one of the entity's sources is included even when it names another entity.
        it.entityId == entity.entityId || it.entityId == entity.canonicalCode || it.sourceIds.any { s -> entity.sourceIds.contains(s) }
      }
      val changes = listCompetitorChangesInternal(conn, normalizedTenant, classification).filter {
        it.competitorEntityId == entity.entityId || it.competitorEntityId == entity.canonicalCode
      }
      val signals = listSignalsInternal(conn, normalizedTenant, classification).filter {
        it.entityId == entity.entityId || it.entityId == entity.canonicalCode
      }
      // Recommendations carry no entity id and are linked only through overlapping evidence refs
      // or source ids. An entity with neither links to none.
      val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification).filter { rec ->
        rec.evidenceRefs.any { entity.evidenceRefs.contains(it) } || rec.sourceIds.any { entity.sourceIds.contains(it) }
      }
      val handoffs = listHandoffsInternal(conn, normalizedTenant, classification).filter {
        it.entityId == entity.entityId || it.entityId == entity.canonicalCode
      }
      // Evidence matches on either its canonical code or its id, because the entity's refs may
      // hold either form. It also matches when it comes from one of the entity's sources.
      val matchedEvidence = evidence.filter {
        entity.evidenceRefs.contains(it.canonicalEvidenceCode) ||
          entity.evidenceRefs.contains(it.evidenceId) ||
          entity.sourceIds.contains(it.sourceId)
      }
      val matchedSources = sources.filter {
        entity.sourceIds.contains(it.canonicalSourceCode) || entity.sourceIds.contains(it.sourceId)
      }
      val whyDetail = OrionExplainWhyDto(
        "exp-entity-${entity.canonicalCode.lowercase()}",
        entity.canonicalCode,
        "${entity.name} (${entity.entityCategory})",
        entity.positioningOrScope,
        "Backed by ${matchedSources.size} governed source(s) (${entity.sourceIds.joinToString(", ")}) and ${matchedEvidence.size} evidence item(s). Pricing/scope: ${entity.pricingModelSummary} (${entity.priceRangeSummary}).",
        entity.evidenceRefs,
        claims.flatMap { it.contradictingEvidenceIds }.distinct(),
        entity.confidenceBand,
        entity.confidenceScore,
        if (entity.isSelfObserved) {
          "Self-observed / hypothesised profile: confidence is deterministically capped at MEDIUM (${entity.confidenceScore}) until externally validated."
        } else {
          "Backed by ${entity.sourceIds.size} primary/public source(s) with freshness=${entity.freshnessState}."
        },
        listOf("Publicly documented pricing and capability disclosures remain accurate as of ${entity.lastReviewedAt}."),
        if (entity.isSelfObserved) {
          listOf("Willingness-to-pay across external cohorts remains unvalidated until customer interviews (FA-ORION-001) complete.")
        } else {
          listOf("Private enterprise discount schedules are not publicly disclosed.")
        },
        entity.strategicImplication,
        "Verified customer interview evidence, material competitor pricing/tier restructuring, or binding regulatory amendment.",
        clock().toString()
      )
      OrionEntityDetailDto(
        entity,
        claims,
        matchedEvidence,
        matchedSources,
        changes,
        signals,
        recommendations,
        handoffs,
        whyDetail,
        claims.filter { it.factKind == OrionFactKind.FACT }.map { "${it.canonicalCode}: ${it.claimStatement}" }.ifEmpty {
          listOf("${entity.canonicalCode} (${entity.name}): ${entity.positioningOrScope}")
        },
        claims.filter { it.factKind == OrionFactKind.INFERENCE }.map { "${it.canonicalCode}: ${it.claimStatement}" }.ifEmpty {
          listOf("Strategic implication: ${entity.strategicImplication}")
        },
        claims.filter { it.factKind == OrionFactKind.HYPOTHESIS }.map { "${it.canonicalCode}: ${it.claimStatement}" },
        recommendations.map { "${it.canonicalCode} (${it.targetExecutive.uppercase()}): ${it.whatColterShouldDo}" }.ifEmpty { listOf(entity.strategicImplication) }
      )
    }
  }

}
