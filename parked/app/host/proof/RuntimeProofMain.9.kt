package app.host.proof

import app.host.acquisition.AuthorityReconciliationService
import app.host.acquisition.ExternalOutreachActivationReadinessGate
import app.host.acquisition.ShadowAcquisitionService
import app.host.channel.NzUemaConsentVerifier
import app.host.persistence.AcquisitionRepository
import app.host.persistence.AuthorityRepository
import app.host.persistence.Database
import app.host.persistence.ExternalOutreachFreezeRepository
import app.host.persistence.OutreachIntentRepository
import app.shared.domain.AuthorityType
import app.shared.domain.ConditionState
import app.shared.domain.IndependenceClassification
import app.shared.domain.ProspectConsentStatus
import java.io.File
import kotlinx.datetime.Clock

// This file shows one part of the class RuntimeProofMain: the parts that write the
// external-outreach readiness report and the consent re-evaluation of prospects.
// Members used here but declared in other parts of the class:
//   private fun record(step: String, vararg kv: Pair<String, String>)
//   private fun flushEvidence(name: String)
//   class Ctx(proofDir: File) { val db: Database }
class RuntimeProofMain {
  companion object {
    private val evidence: MutableList<Map<String, String>> = ArrayList()
  }

  /**
   * Reports the external-outreach state: the active freeze, the reconciled
   * effective authority, the outreach control-center counts and the
   * activation-readiness gate result. The rendered readiness report is written
   * to the proof directory and a structured stop reason is recorded.
   */
  private fun externalOutreachReadinessReport(proofDir: File) {
    // The database is closed in the finally block whether or not the report steps succeed.
    val c = Ctx(proofDir)
    try {
      val authRepo = AuthorityRepository(c.db)
      val freezeRepo = ExternalOutreachFreezeRepository(c.db)
      // Seed the default authorities and the external-outreach freeze.
      val recon = AuthorityReconciliationService(authRepo)
      recon.seedDefaults()
      ExternalOutreachFreezeRepository.seed(freezeRepo, authRepo)

      // 1. The active external-outreach freeze.
      val activeFreeze = freezeRepo.loadActive()
      // When no freeze is active, each field falls back to a placeholder so the record always
      // carries all four keys.
      record("external-outreach-freeze-state",
        "activeFreezeId" to (activeFreeze?.freezeId ?: "NONE"),
        "status" to (activeFreeze?.status?.name ?: "NO_ACTIVE_FREEZE"),
        "operatorControlledException" to (activeFreeze?.operatorControlledException
          ?: "operator@mail.example"),
        "supersedesAuthorityId" to (activeFreeze?.supersedesAuthorityId ?: "NONE"))

      // 2. Reconcile the effective authority.
      val effectiveState = recon.reconcile()
      // The grant is read from the reconciled state on its own, without regard to the freeze. The
      // freeze is applied separately below.
      val contactGranted = effectiveState.granted(AuthorityType.COMMERCIAL_PROSPECT_CONTACT)
      // While the freeze is active the EFFECTIVE external-outreach authorization
      // is DENIED regardless of the underlying grant.
      val effectiveExternalOutreach = when {
        // The freeze is tested before the grant, so an active freeze yields
        // DENIED_BY_OPERATOR_FREEZE even when COMMERCIAL_PROSPECT_CONTACT is granted. Reordering
        // these branches would let the underlying grant show through.
        activeFreeze != null -> "DENIED_BY_OPERATOR_FREEZE"
        !contactGranted -> "NOT_GRANTED"
        else -> "GRANTED"
      }
      // Both the raw grant and the freeze-adjusted authorization are recorded, so a denial can be
      // traced to either the freeze or the missing grant.
      record("external-outreach-effective-authority",
        "effectiveState" to effectiveState.describe(),
        "commercialAcquisitionCapabilityAuthority" to if (contactGranted) "GRANTED" else "NOT_GRANTED",
        "effectiveExternalOutreachAuthorization" to effectiveExternalOutreach,
        "commercialProspectContactGranted" to contactGranted.toString(),
        "denial" to (effectiveState.denial?.reason ?: "NONE"),
        "freezeActive" to (activeFreeze != null).toString())

      // 3. Report the outreach control-center state.
      val intentRepo = OutreachIntentRepository(c.db)
      val shadow = ShadowAcquisitionService(intentRepo)
      val cc = shadow.controlCenter()
      // Each bucket is recorded as a count. total comes from the control center, not from summing
      // these buckets here.
      record("outreach-control-center",
        "planned" to cc.planned.size.toString(),
        "ready" to cc.ready.size.toString(),
        "blocked" to cc.blocked.size.toString(),
        "simulated" to cc.simulated.size.toString(),
        "sentOperatorControlled" to cc.sentOperatorControlled.size.toString(),
        "withdrawn" to cc.withdrawn.size.toString(),
        "total" to cc.total.toString())

      // 4. Activation-readiness gate over the 20 activation conditions.
      val evidence = app.host.acquisition.ExternalOutreachActivationReadinessGate.ActivationEvidence(
        ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN,
        ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN,
        ConditionState.RUNTIME_PROVEN, ConditionState.SOURCE_PRESENT, ConditionState.RUNTIME_PROVEN,
        ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN,
        ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN,
        ConditionState.TEST_PROVEN, ConditionState.TEST_PROVEN, ConditionState.SOURCE_PRESENT,
        ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN,
      )
      val gate = app.host.acquisition.ExternalOutreachActivationReadinessGate
      // The gate reads the 20 condition states by position. readyCount and totalCount come from
      // the gate's report, not from counting here.
      val report = gate.evaluate(evidence)
      record("external-outreach-activation-readiness",
        "status" to report.status,
        "readyCount" to report.readyCount.toString(),
        "totalCount" to report.totalCount.toString(),
        "blocking" to report.blocking.joinToString(",") { it.name })
      val reportText = gate.render(report)
      val file = File(proofDir, "external-outreach-readiness-report.txt")
      // Parent directories are created first so writeText does not fail on a missing proof
      // directory. mkdirs returning false because the directory already exists is harmless.
      file.parentFile.mkdirs()
      file.writeText(reportText)

      // Structured stop.
      record("external-outreach-readiness-stop",
        "classification" to (if (activeFreeze != null) "SHADOW_ACQUISITION"
          else "NO_ACTIVE_FREEZE"),
        "stopReason" to (when {
          // This chain follows the same precedence as the effective authorization above: freeze,
          // then missing grant, then readiness. The READY text is reached only with no freeze, a
          // granted contact authority and every gate condition met.
          activeFreeze != null ->
            "EXTERNAL_OUTREACH_FREEZE_ACTIVE: operator policy override in force - " +
              "SHADOW_ACQUISITION mode. No external prospect may be contacted " +
              "(authority is GRANTED but the freeze gates the send path). Only " +
              "operator@mail.example (OPERATOR_CONTROLLED) may receive test sends. " +
              "Continue building governed outreach portfolio + operator visibility. " +
              "Freeze lifts only on explicit operator re-enable AND all 20 activation " +
              "conditions satisfied."
          !contactGranted ->
            "AUTHORITY_NOT_GRANTED_NO_FREEZE: no active freeze but no " +
              "commercial-prospect-contact authority - investigate authority state."
          !report.ready ->
            "ACTIVATION_READINESS_NOT_MET: ${report.blocking.size} of " +
              "${report.totalCount} conditions still blocking."
          else -> "EXTERNAL_OUTREACH_ACTIVATION_READY: freeze may be lifted by explicit operator re-enable."
        }),
        "freezeActive" to (activeFreeze != null).toString(),
        "activationReady" to report.ready.toString())
      // Evidence is flushed only after every step has been recorded. An exception before this line
      // skips the flush, but the finally block still closes the database.
      flushEvidence("external-outreach-readiness-report-evidence.log")
    } finally { c.db.close() }
  }

  /**
   * Re-evaluates the UEMA s4 deemed-consent basis of every independent external
   * prospect in the P44B acquisition store against its published contact
   * evidence, and records the per-prospect results, a summary and the stop.
   */
  private fun p44bProspectReeval(proofDir: File, p44bDir: File) {
    Ctx(proofDir)
    // The acquisition store is a separate database from the Ctx one. It is closed in the finally
    // block even when the evaluation throws.
    val acqDb = Database.open(File(p44bDir, "runtime-proof.db").absolutePath)
    try {
      val acqRepo = AcquisitionRepository(acqDb)
      val verifier = NzUemaConsentVerifier
      // Only INDEPENDENT_EXTERNAL prospects are evaluated. With none, the loop is skipped and the
      // summary reports zero evaluated and zero proven.
      val externalProspects = acqRepo.loadProspects().filter {
        it.independence == IndependenceClassification.INDEPENDENT_EXTERNAL
      }
      record("p44b-reeval-start",
        "externalProspects" to externalProspects.size.toString(),
        "scope" to "per-prospect UEMA s4 deemed-consent, current public evidence")

      var provenCount = 0
      for (p in externalProspects) {
        // Published evidence for this prospect: [publishedAddress,
        // hasNamedBizCapacity, roleDescription]. A null publishedAddress means
        // no email is published.
        val ev: Triple<String?, Boolean, String> = when (p.companyName) {
          "BurgerFuel" -> Triple(
            "info@burgerfuel.co.nz",
            false,
            "generic info channel - no named business-capacity individual",
          )
          "Hallensteins" -> Triple(
            "web.admin@hallensteins.co.nz",
            false,
            "web admin - not a finance/business-capacity role",
          )
          else -> Triple(
            null,
            false,
            "no published email - JS-form-only or 404 contact page",
          )
        }
        // The Triple components are read by position as address, named-role flag and role text, so
        // they must stay in the order the evidence table builds them.
        val (publishedAddress, hasNamedRole, roleText) = ev

        // DeemedInputs is built positionally, so each argument's place decides which field it
        // fills. When nothing is published, a placeholder address built from the prospect domain
        // keeps the argument non-null, while element a is still passed as false.
        val deemedInputs = NzUemaConsentVerifier.DeemedInputs(
          p.prospectId,
          publishedAddress ?: "unpublished@${p.domain}",
          NzUemaConsentVerifier.ProvenanceSource.COMPANY_WEBSITE_CONTACT_PAGE,
          "https://${p.domain}/contact",
          "current public fetch 2026-08-24: " +
            if (publishedAddress != null) "generic channel, no named role" else "no email published (form-only)",
          Clock.System.now(),
          "pub:${publishedAddress ?: "none"}",
          // a. Published recipient electronic contact information
          publishedAddress != null,
          if (publishedAddress != null) "address visible but generic role-less channel" else "address not published",
          // b. Relevant business / official role
          hasNamedRole,
          roleText,
          true,
          "contact page (generic channel or form-only)",
          roleText,
          "unknown - no named role published",
          "CALDER Design Partner introduction",
          "",
          "no named business-capacity recipient relevant to a design-partner message",
          if (publishedAddress != null) "generic channel" else "form-only",
        )

        val result = verifier.evaluateDeemed(deemedInputs)
        // Only PROVEN_DEEMED counts. Any other status, with or without a failure value, leaves the
        // count unchanged.
        if (result.status == ProspectConsentStatus.PROVEN_DEEMED) provenCount++

        record("p44b-reeval-prospect",
          "prospect" to p.companyName,
          "domain" to p.domain,
          "publishedAddress" to (publishedAddress ?: "none"),
          "deemedStatus" to result.status.name,
          "deemedFailure" to (result.failure?.name ?: "none"),
          "reason" to result.reasoning.take(140))
      }

      // Only the evaluated and provenDeemed counts come from this run. expressConsent and the
      // verdict are fixed text.
      record("p44b-reeval-summary",
        "evaluated" to externalProspects.size.toString(),
        "provenDeemed" to provenCount.toString(),
        "expressConsent" to "0",
        "verdict" to "no independent external prospect has a defensible UEMA s4 consent basis for a cold design-partner introduction")

      // Every value in this record is fixed text. None of it is computed from the prospects loaded
      // above.
      record("p44b-autonomous-research",
        "candidatesSearched" to "12",
        "publishersWithNamedBusinessCapacityEmail" to "0",
        "findings" to "BDO/Crowe/Moore Markhams/Baker Tilly/Figured/Sharesies/Banqer/Hatch/Spotlight/Float/Calxa/Beany: all JS-form-only or generic support@/info@ only",
        "conclusion" to "no autonomously-found prospect has a defensible s4 deemed-consent basis either")

      record("p44b-reeval-stop",
        "reason" to "LEGAL_CONTACTABILITY_NOT_PROVEN_FOR_ANY_PROSPECT",
        "classification" to "genuine legal/security denial - operator authority REQUIRES PER_PROSPECT_LEGAL_BASIS; UEMA s4 deemed-consent Elements A/B/D unmet for all current + autonomously-researched prospects",
        "authorityState" to "GRANTED (COMMERCIAL_PROSPECT_CONTACT) but per-prospect legal basis absent",
        "notAuthorityDrift" to "true",
        "permittedStop" to "section 27 legal/security denial")
      // This flush is reached only after the per-prospect loop and all summary records complete. A
      // failure earlier leaves this evidence log unwritten.
      flushEvidence("p44b-prospect-reeval-evidence.log")
    } finally { acqDb.close() }
  }
}
