package app.host.engineering

import app.host.commercial.CommercialCustomerService
import app.host.commercial.CommercialDecisionService
import app.host.persistence.CommercialRepository
import app.host.persistence.EngineeringRepository
import app.shared.domain.CapabilityGapSource
import app.shared.domain.EngineeringCorpusRecord
import app.shared.domain.EngineeringEvidence
import app.shared.domain.EngineeringLearningClass
import app.shared.domain.EngineeringTaskClass
import app.shared.domain.TenantContext

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Evidence, capability gaps, and the improvement corpus.
 *
 * - **Evidence** — per-task outcomes; a human rescue is written to the HQ commercial audit.
 * - **Gaps** — capability gaps are raised as signals on the HQ tenant.
 * - **Corpus** — improvement-grade records carry a learning class, ownership and optional
 *   tenant, task class, patch, evaluation and outcome refs.
 */
class EngineeringEvidenceService(
    private val repo: EngineeringRepository,
    private val commercialRepo: CommercialRepository,
    private val decisions: CommercialDecisionService,
    private val customers: CommercialCustomerService,
) {

    fun record(taskId: String, enrich: (EngineeringEvidence) -> EngineeringEvidence): EngineeringEvidence {
        // Summary and outcome start empty; enrich fills them, and the returned value is what gets
        // stored and audited.
        val blank = EngineeringEvidence(
            evidenceId = newId(), taskId = taskId, summary = "", outcome = "",
            recordedAt = Clock.System.now(), correlationId = newId(),
        )
        val e = enrich(blank)
        repo.insertEvidence(e)
        // Only a rescue flag on the enriched evidence, not the blank one, triggers the HQ audit
        // row, written after the evidence insert.
        if (e.humanRescue) {
            // Backslashes are escaped before quotes so the quote escapes are not doubled; the task
            // id is then spliced into a JSON string literal without breaking it.
            val escapedTaskId = taskId.replace("\\", "\\\\").replace("\"", "\\\"")
            commercialRepo.insertCommercialAudit(
                tenantId = "colter-hq",
                eventType = "ENGINEERING_HUMAN_RESCUE",
                entityType = "engineering-task",
                entityId = taskId,
                payloadJson = "{\"taskId\":\"$escapedTaskId\"}",
            )
        }
        return e
    }

    fun evidence(taskId: String): List<EngineeringEvidence> = repo.loadEvidence(taskId)

    /** Report a capability gap as a signal on the HQ tenant. */
    fun raiseGap(source: CapabilityGapSource, sourceRef: String, description: String) {
        val hq = hqContext()
        decisions.raiseGapSignal(hq, source, sourceRef, description)
    }

    fun recordCorpus(
        source: String,
        ownership: String,
        learningClass: EngineeringLearningClass,
        tenantId: String? = null,
        taskClass: EngineeringTaskClass? = null,
        patchRef: String? = null,
        evaluationRef: String? = null,
        outcome: String? = null,
    ): EngineeringCorpusRecord {
        // The learning class is stored as the record's consent field.
        val r = EngineeringCorpusRecord(
            corpusId = newId(), source = source, ownership = ownership, tenantId = tenantId,
            consent = learningClass, taskClass = taskClass, patchRef = patchRef,
            evaluationRef = evaluationRef, outcome = outcome, recordedAt = Clock.System.now(), newId(),
        )
        repo.insertCorpusRecord(r)
        return r
    }

    /**
     * A null class passes null to the repository in place of a class name.
     */
    fun corpusRecords(learningClass: EngineeringLearningClass? = null): List<EngineeringCorpusRecord> =
        repo.loadCorpusRecords(learningClass?.name)

    /** HQ tenant context, creating the HQ customer and tenant on first use. */
    private fun hqContext(): TenantContext {
        // Looked up by legal name, so HQ_LEGAL_NAME must stay stable or a second HQ customer is
        // created.
        val customer = commercialRepo.loadCustomerByLegalName(HQ_LEGAL_NAME)
            ?: customers.createCustomer(HQ_LEGAL_NAME, "internal")
        // The first tenant of the HQ customer is used; a tenant is created only when the customer
        // has none.
        val tenant = commercialRepo.loadTenantsForCustomer(customer.customerId).firstOrNull()
            ?: customers.createTenant(customer.customerId, "internal")
        return customers.tenantContext(tenant.tenantId)
    }

    companion object {
        const val HQ_LEGAL_NAME = "Colter HQ (Customer Zero)"
    }

    private fun newId(): String = UUID.randomUUID().toString()
}
