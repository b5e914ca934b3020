package app.host.module.connector

import app.shared.domain.ConnectionExecutionMode
import app.shared.domain.Id
import app.shared.domain.ProviderRuntimeContext
import app.shared.domain.TenantId

import kotlinx.datetime.Instant

/**
 * Everything a connector operation body needs to run one operation.
 */
public data class ConnectorExecutionContext(
    val tenantId: TenantId,
    val moduleId: Id,
    val connectionId: Id,
    val callerId: String,
    val capabilityKey: String,
    val operationKey: String,
    val correlationId: String,
    val executionMode: ConnectionExecutionMode,
    val deadline: Instant,
    val credential: CredentialAccessor,
    val http: SafeHttpClient,
    val evidence: EvidenceCollector,
    val usage: UsageCollector,
    val providerIdentity: String,
    val providerEnvironment: String,
    val providerRuntimeContext: ProviderRuntimeContext = ProviderRuntimeContext(),
)
