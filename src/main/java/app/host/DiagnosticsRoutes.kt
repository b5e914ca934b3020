/*
 * Serves one GET endpoint that builds a diagnostics export from the provider, agent, conversation
 * and skill repositories and the remote runtime, each defaulting to the shared HostRuntime
 * instance so callers can pass others. The handler reads everything per request, shapes it into
 * count, provider and remote summaries, and responds with one DiagnosticsExport. Provider listing,
 * remote status and the agent list are not guarded, so an exception from them escapes the handler.
 */
package app.host

import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.SkillRepository
import app.host.remote.RemoteRuntime

import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

import kotlinx.datetime.Clock

/**
 * The diagnostics bundle export: a redacted summary, never raw workspace content.
 * Excludes conversation/agent/skill/Mental Thinking contents and endpoints: it carries
 * only aggregate counts, provider types/health, remote shape and an explicit exclusion statement.
 * Counts that cannot be read are reported as -1.
 */
fun Routing.diagnosticsRoutes(
    providerRepository: ProviderRepository = HostRuntime.providerRepository,
    agentDefinitionRepository: AgentDefinitionRepository = HostRuntime.agentDefinitionRepository,
    conversationRepository: ConversationRepository = HostRuntime.conversationRepository,
    skillRepository: SkillRepository = HostRuntime.skillRepository,
    remoteRuntime: RemoteRuntime = HostRuntime.remoteRuntime,
    sessionId: String = HostRuntime.sessionId,
    dataDir: String = HostRuntime.dataDir,
) {
    get("/api/diagnostics/export") {
        // Read once and reused for the total count, the enabled count and the per-provider
        // summaries, so all three describe the same snapshot.
        val providers = providerRepository.listProviders()
        val remote = remoteRuntime.status()
        // If listModels throws, models becomes -1 while the other counts are still reported.
        val models = runCatching { providerRepository.listModels().size }.getOrDefault(-1)
        val conversations = runCatching {
            // Counts only conversations listed under the literal id "user-local".
            conversationRepository.listConversations("user-local").size
        }.getOrDefault(-1)
        val skills = runCatching {
            // Skills are listed for the workspace id the conversation repository returns, so a
            // failure in either call yields -1.
            skillRepository.listSkills(conversationRepository.workspaceId()).size
        }.getOrDefault(-1)
        // The agent count is computed inline without runCatching, unlike models, conversations and
        // skills.
        call.respond(
            DiagnosticsExport(
                hostVersion = ColterVersion.VERSION,
                sessionId = sessionId,
                timestamp = Clock.System.now(),
                configuration = "macos",
                dataDir = dataDir,
                counts = DiagnosticsCounts(
                    providers = providers.size,
                    enabledProviders = providers.count { it.enabled },
                    models = models,
                    agents = agentDefinitionRepository.list().size,
                    conversations = conversations,
                    skills = skills,
                ),
                providers = providers.map {
                    // Only the enum names of type and health plus the enabled flag are copied from
                    // each provider.
                    DiagnosticsProviderSummary(
                        type = it.type.name,
                        enabled = it.enabled,
                        health = it.healthStatus.name,
                    )
                },
                remote = DiagnosticsRemoteSummary(
                    enabled = remote.enabled,
                    trustedDeviceCount = remote.trustedDevices.size,
                    activeSessionCount = remote.activeSessions,
                ),
                redaction = "Provider labels, endpoints and credential references are omitted. " +
                    "No conversation, agent, skill or Mental Thinking content is included. " +
                    "No session keys, private keys or secrets are ever exported.",
            ),
        )
    }
}
