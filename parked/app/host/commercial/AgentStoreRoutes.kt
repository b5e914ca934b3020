package app.host.commercial

import app.host.HostRuntime
import app.host.account.AccountAuthCoordinator
import app.host.agent.AgentService
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import io.ktor.server.routing.Routing
import io.ktor.server.routing.route
import java.util.Locale
import kotlinx.serialization.json.Json

private val agentStoreJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    explicitNulls = false
}

// Normalizes product ids and adds the alias form, so "exec-x" and "colter-executive-x" both match.
internal fun expandCommerciallyActivatedStoreProductIds(rawProductIds: Collection<String>): Set<String> {
    return buildSet {
        rawProductIds
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .forEach { productId ->
                add(productId)
                // Only the two prefixed forms get an alias. For example, " EXEC-Calder " adds
                // "exec-calder" and "colter-executive-calder", while "pro" stays alone.
                when {
                    productId.startsWith("exec-") -> add("colter-executive-${productId.removePrefix("exec-")}")
                    productId.startsWith("colter-executive-") -> add("exec-${productId.removePrefix("colter-executive-")}")
                }
            }
    }
}

internal fun resolveHostedCommerciallyActivatedStoreProducts(
    hostedMode: Boolean,
    configuredCsv: String? =
        System.getenv("COLTER_COMMERCIALLY_ACTIVATED_PRODUCTS")?.takeIf { it.isNotBlank() }
            ?: System.getenv("CP_COMMERCIALLY_ACTIVATED_PRODUCTS")?.takeIf { it.isNotBlank() }
): Set<String>? {
    // A non-blank configured list always wins, even outside hosted mode. A list of only commas or
    // spaces yields an empty set, not null.
    configuredCsv
        ?.takeIf { it.isNotBlank() }
        ?.let { csv ->
            return expandCommerciallyActivatedStoreProductIds(csv.split(','))
        }
    // Null, unlike an empty set, means no list applies at all.
    if (!hostedMode) {
        return null
    }
    // Hosted mode without a configured list falls back to a fixed default set.
    return expandCommerciallyActivatedStoreProductIds(listOf("exec-calder", "pro"))
}

fun Routing.agentStoreRoutes(
    coordinator: AccountAuthCoordinator,
    executiveServiceProvider: () -> ExecutiveService? = { runCatching { HostRuntime.executiveService }.getOrNull() },
    agentServiceProvider: () -> AgentService? = { runCatching { HostRuntime.agentService }.getOrNull() },
    modelRoutingService: ModelRoutingService = ModelRoutingService { id -> executiveByIdOrNull(id) },
    executionGate: AgentStoreExecutionGate = AgentStoreExecutionGate(
        coordinator = coordinator,
        executiveServiceProvider = executiveServiceProvider,
        modelRoutingService = modelRoutingService
    ),
    commerciallyActivatedProductIds: Set<String>? =
        resolveHostedCommerciallyActivatedStoreProducts(coordinator.hostedMode())
) {
    route("/api/agent-store") {
        registerAgentStoreEndpoints(coordinator, executiveServiceProvider, agentServiceProvider, modelRoutingService, executionGate, commerciallyActivatedProductIds)
    }
    // Both route trees share one gate and one product set.
    route("/api/tenants/{tenantId}/agent-store") {
        registerTenantAgentStoreEndpoints(coordinator, executiveServiceProvider, agentServiceProvider, modelRoutingService, executionGate, commerciallyActivatedProductIds)
    }
}
