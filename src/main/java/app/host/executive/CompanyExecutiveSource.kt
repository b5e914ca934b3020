/*
 * Declares the data operations the executive host needs, each scoped by an access context and a
 * data mode: consulting an executive, listing handoffs and events, and reading usage between two
 * instants. Implementations must supply consult, handoffs, usage and events. The other three
 * methods have defaults that report UNAVAILABLE, no briefing and an empty history.
 */
package app.host.executive

import app.host.hq.HqAccessContext
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyOperatingEvent
import kotlinx.datetime.Instant

interface CompanyExecutiveSource {
    fun consult(context: HqAccessContext, mode: CompanyDataMode, executiveId: String, question: String): CompanyExecutiveInput

    fun conversationCapability(executiveId: String, mode: CompanyDataMode): CompanyContributionKind = CompanyContributionKind.UNAVAILABLE

    fun handoffs(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent>

    fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant): List<CompanyExecutiveUsage>

    fun events(context: HqAccessContext, mode: CompanyDataMode): List<CompanyOperatingEvent>

    fun corporateFinanceBriefing(context: HqAccessContext, mode: CompanyDataMode, question: String): CompanyExecutiveInput? = null

    fun history(context: HqAccessContext, mode: CompanyDataMode, executiveId: String?): List<CompanyOperatingEvent> = emptyList()
}
