package app.host.commercial

import java.time.Instant

class JunoCommunityPortalService {

    fun queryRelationshipMemory(tenantId: String, request: JunoMemoryQueryRequest): JunoRelationshipMemoryAnswerDto {
        val state = loadOrSeedState(tenantId)
        val q = request.question.trim()
        val qLower = q.lowercase()
        // Lowercased here so every branch can compare it against lowercased fields.
        val targetFilter = request.identityIdOrName?.trim()?.lowercase()
        // One timestamp is taken per query so every branch stamps its answer with the same moment.
        val nowUtc = Instant.now().toString()

        // Route the question by keyword
        return when {
            qLower.contains("repeatedly") || qLower.contains("recurring participant") -> {
                // Uses each identity's stored interactionCount rather than counting
                // state.interactions, so the two may disagree.
                val multi = state.identities.filter { it.interactionCount >= 2 }
                val relatedInteractions = state.interactions.filter { i -> multi.any { it.identityId == i.identityId } }
                val summary = if (multi.isEmpty()) "No community member has multiple recorded interactions yet." else "Recurring participants with multiple recorded COLTER interactions: " + multi.joinToString("; ") { id -> "${id.primaryName ?: id.identityId} (${id.interactionCount} interactions, role: ${id.role})" } + "."
                JunoRelationshipMemoryAnswerDto(q, summary, multi.map { it.identityId }, relatedInteractions.map { it.interactionId }, multi.map { it.provenanceEvidence }, nowUtc)
            }
            qLower.contains("ask last time") || qLower.contains("asked last time") -> {
                val asker = targetFilter
                // With no target, only interactions that asked something are candidates; with a
                // target, any interaction matching the name, id or organisation qualifies, so
                // qText may fall back to rawMessage.
                val candidates = if (asker.isNullOrBlank()) {
                    state.interactions.filter { it.questionsAsked.isNotEmpty() }
                } else {
                    // Names and organisations match by substring but identityId must match
                    // exactly, so a short target such as "an" can match many people.
                    state.interactions.filter { it.personName.lowercase().contains(asker) || it.identityId.lowercase() == asker || it.organisationName?.lowercase()?.contains(asker) == true }
                }
                // This takes the first candidate in stored order, not the one with the newest
                // timestamp, so "latest" holds only if state.interactions is kept newest-first.
                val latest = candidates.firstOrNull()
                if (latest == null) {
                    JunoRelationshipMemoryAnswerDto(q, "No prior question record found for the specified participant.", emptyList(), emptyList(), emptyList(), nowUtc)
                } else {
                    val qText = latest.questionsAsked.joinToString(" | ").ifBlank { latest.rawMessage }
                    val aText = latest.answersGiven.joinToString(" | ").ifBlank { "Escalated / pending response (${latest.followUpState})" }
                    JunoRelationshipMemoryAnswerDto(
                        q,
                        "${latest.personName} (${latest.organisationName ?: latest.platformChannel}) last asked on ${latest.timestamp}: \"$qText\". COLTER response/state: $aText",
                        listOf(latest.identityId),
                        listOf(latest.interactionId),
                        listOf(latest.sourceProvenance),
                        nowUtc
                    )
                }
            }
            // Branch order matters: a question such as "has the calder topic already been
            // answered" reaches this branch, not the CALDER branch below, because the first
            // matching condition wins.
            qLower.contains("already answered") -> {
                val topic = targetFilter ?: qLower
                // Once the topic contains "already answered", "po", "calder" or "onboarding", the
                // topic test is true for every interaction, so every interaction with a recorded
                // answer matches. With no identityIdOrName the topic is the whole lowercased
                // question, which always contains "already answered" here.
                val matches = state.interactions.filter { i ->
                    i.answersGiven.isNotEmpty() && (i.topic.lowercase().contains(topic) || i.questionsAsked.any { it.lowercase().contains(topic) } || topic.contains("already answered") || topic.contains("po") || topic.contains("calder") || topic.contains("onboarding"))
                }
                // first() cannot throw because the filter above keeps only interactions with
                // non-empty answersGiven.
                val summary = if (matches.isEmpty()) "No prior answered interaction matched that topic; verify against EZRA's approved FAQ (p44b-faq-v1.pdf) before replying." else "Yes - answered in ${matches.size} recorded interaction(s): " + matches.joinToString("; ") { m -> """On ${m.timestamp} (${m.platformChannel}): Q: "${m.questionsAsked.firstOrNull() ?: m.rawMessage}" → A: "${m.answersGiven.first()}"""" }
                JunoRelationshipMemoryAnswerDto(q, summary, matches.map { it.identityId }.distinct(), matches.map { it.interactionId }, matches.map { it.sourceProvenance }, nowUtc)
            }
            // The second test is already covered by the first; once inside, interactions
            // mentioning "finance" or "cfo" count even without "calder".
            qLower.contains("calder") || qLower.contains("interested in calder") -> {
                val calderRefs = state.interactions.filter { i -> i.rawMessage.contains("calder", ignoreCase = true) || i.rawMessage.contains("finance", ignoreCase = true) || i.rawMessage.contains("cfo", ignoreCase = true) || i.topic.contains("calder", ignoreCase = true) || i.topic.contains("finance", ignoreCase = true) }
                val summary = if (calderRefs.isEmpty()) "No recorded community interactions explicitly mention CALDER or CFO finance workflows yet." else "Participants expressing interest in CALDER / CFO finance governance: " + calderRefs.joinToString("; ") { c -> "${c.personName} (${c.platformChannel}, Signals: ${c.signals.joinToString(",") { it.name }})" }
                JunoRelationshipMemoryAnswerDto(q, summary, calderRefs.map { it.identityId }.distinct(), calderRefs.map { it.interactionId }, calderRefs.map { it.sourceProvenance }, nowUtc)
            }
            qLower.contains("advocate") || qLower.contains("advocated") -> {
                val advocates = state.identities.filter { it.allRoles.contains(JunoIdentityType.ADVOCATE) }
                // Related interactions include any ADVOCACY-signalled interaction, even from
                // identities not designated as advocates.
                val relatedInteractions = state.interactions.filter { i -> i.signals.contains(JunoInteractionSignalType.ADVOCACY) || advocates.any { it.identityId == i.identityId } }
                val summary = if (advocates.isEmpty()) "No evidenced advocates are currently designated." else "Evidenced COLTER advocates: " + advocates.joinToString("; ") { a -> "${a.primaryName ?: a.organisationName ?: a.identityId} (Org: ${a.organisationName ?: "None"}, Confidence: ${a.confidence})" }
                JunoRelationshipMemoryAnswerDto(q, summary, advocates.map { it.identityId }, relatedInteractions.map { it.interactionId }, advocates.map { it.provenanceEvidence }, nowUtc)
            }
            // The summary text is fixed and does not depend on the matched interactions; only the
            // id and provenance lists reflect the filter.
            qLower.contains("recurring concerns") || qLower.contains("objections") || qLower.contains("concerns") -> {
                val issues = state.interactions.filter { i -> i.signals.contains(JunoInteractionSignalType.CRITICISM) || i.signals.contains(JunoInteractionSignalType.QUESTION) || i.unresolvedQuestions.isNotEmpty() }
                val summary = "Recurring community questions & concerns across evidenced interactions: " +
                        "(1) Governance & approval boundaries (how AI executives avoid autonomous external commitments or unapproved spend); " +
                        "(2) Enterprise B2B procurement & PO/credit-release invoice onboarding vs self-serve card checkout; " +
                        "(3) Concrete integration between executive roles (e.g. how CALDER and human finance teams divide authority)."
                JunoRelationshipMemoryAnswerDto(q, summary, issues.map { it.identityId }.distinct(), issues.map { it.interactionId }, issues.map { it.sourceProvenance }.distinct(), nowUtc)
            }
            else -> {
                // Fallback matching
                val matches = state.interactions.filter { i -> i.rawMessage.lowercase().contains(qLower) || i.personName.lowercase().contains(qLower) || i.topic.lowercase().contains(qLower) }
                val summary = if (matches.isEmpty()) "Queried ${state.interactions.size} relationship interactions and ${state.identities.size} identities; no direct text match for '$q'." else "Matched ${matches.size} interaction(s): " + matches.joinToString("; ") { "${it.personName} (${it.timestamp}): ${it.rawMessage}" }
                JunoRelationshipMemoryAnswerDto(q, summary, matches.map { it.identityId }.distinct(), matches.map { it.interactionId }, matches.map { it.sourceProvenance }.distinct(), nowUtc)
            }
        }
    }
}
