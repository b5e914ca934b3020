/*
 * Prepares the host so a headless delivery run can work against Trello and GitHub. It checks the
 * operator and that no delivery runs exist, finds or creates the builder tenant, and registers a
 * local Ollama provider with one enabled coding model. It then admits a broker agent that has no
 * permissions. Next it reads an owner-only Trello credential file. For the Trello and GitHub
 * modules in turn, it enables the module for the tenant, imports or checks a connection, and
 * creates or re-points the agent's assignment. Most steps find existing records before creating,
 * so a repeated call reuses earlier results. The two connection ids are saved into the
 * configuration before a summary map is returned.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.persistence.AgentCreatePersistenceResult
import app.host.provider.ModelRegistry
import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.CapabilityGrantDto
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.CreateAssignmentRequest
import app.shared.contracts.http.CreateTenantRequest
import app.shared.contracts.http.EnableFreeModuleRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

/**
 * Holds the configuration and the store that the single connect call reads from and writes back
 * to.
 */
internal class DeliveryBootstrap(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
) {
    /**
     * githubToken is consulted only when the GitHub connection does not exist yet. Failed checks
     * throw DeliveryGate for external or internal blocks, and IllegalArgumentException from
     * require for local invariants.
     */
    suspend fun connect(githubToken: String?): Map<String, String> {
        val operator = DeliveryOperatorIdentity.requireOperator(config.authority.operatorId)
        // Any recorded run blocks bootstrap entirely; only an empty run list is accepted.
        require(store.read().runs.isEmpty()) {
            "Bootstrap is not permitted after frozen delivery missions exist"
        }
        config.authority.requireAction(
            action = "READ",
            tenant = config.authority.tenantId,
            actor = config.authority.actorId,
        )

        HostRuntime.conversationRepository.ensureUser(
            userId = config.authority.actorId,
            displayName = "Governed Colter delivery runner",
        )
        // Zero matches and more than one match both fall through to createTenant.
        val tenant = HostRuntime.moduleService.listTenants()
            .singleOrNull { it.key == "colter-delivery-builder" }
            ?: HostRuntime.moduleService.createTenant(
                CreateTenantRequest(
                    idempotencyKey = "delivery-tenant",
                    key = "colter-delivery-builder",
                    displayName = "Colter Delivery Builder",
                )
            )
        // A tenant created just above but given a different id still fails here, after it has been
        // created.
        require(tenant.id == config.authority.tenantId) {
            "Configured builder tenant does not match canonical tenant admission"
        }

        HostRuntime.commercialCatalogueService
        val providerId = "delivery-owned-ollama"
        // Only a missing provider is inserted; an existing record under this id is kept unchanged,
        // whatever its endpoint or flags.
        if (HostRuntime.providerRepository.provider(providerId) == null) {
            HostRuntime.providerRepository.upsertProvider(
                id = providerId,
                type = ProviderType.OLLAMA,
                displayName = "Owned local delivery coder",
                endpointUrl = "http://127.0.0.1:11434",
                executionLocation = ExecutionLocation.LOCAL,
                privacyClassification = PrivacyClassification.LOCAL_ONLY,
                enabled = true,
                credentialReference = null,
                defaultModel = null,
            )
        }
        val refresh = HostRuntime.modelRegistry.refreshProvider(providerId)
        // Only Refreshed lets bootstrap continue; both other outcomes become an external block.
        when (refresh) {
            is ModelRegistry.RefreshResult.Refreshed -> Unit
            is ModelRegistry.RefreshResult.Unavailable -> throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "Real local model discovery failed: ${refresh.reason}",
            )
            ModelRegistry.RefreshResult.NotFound -> throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "Real local provider is not registered",
            )
        }
        // The match needs both the provider id and the exact model id, so duplicate entries
        // produce the same not-installed gate as a missing model.
        val model = HostRuntime.modelRegistry.listModels().singleOrNull {
            it.providerId == providerId && it.modelId == "qwen2.5-coder:7b"
        } ?: throw DeliveryGate(
            DeliveryState.BLOCKED_EXTERNAL,
            "The licensed local coding model is not installed",
        )
        // This failure surfaces as IllegalArgumentException rather than a DeliveryGate.
        require(model.available && model.executionLocation == ExecutionLocation.LOCAL) {
            "Frozen local coding model is unavailable"
        }
        HostRuntime.modelRegistry.enableModel(model.id, enabled = true)

        val broker = CreateAgentRequest(
            idempotencyKey = "delivery-broker-${config.authority.actorId}",
            name = "Governed Colter delivery orchestrator",
            avatarColor = "#4263EB",
            persona = AgentPersonaDto(
                role = "DELIVERY_ORCHESTRATOR",
                persona = "Deterministic headless delivery broker; no model action authority",
            ),
            models = AgentModelAssignmentsDto(
                primaryModelId = model.id,
            ),
            // No tools and no repository permissions: the broker holds no model action authority.
            permissions = AgentPermissionsDto(emptyList()),
            limits = AgentLimitsDto(0, 0, 1),
        )
        // The agent id is the actor id, and model admission is checked through the registry's own
        // failure function.
        val admitted = HostRuntime.agentDefinitionRepository.createIdempotently(
            workspaceId = HostRuntime.conversationRepository.workspaceId(),
            id = config.authority.actorId,
            req = broker,
            modelAdmissionFailure = HostRuntime.modelRegistry::modelAssignmentFailure,
        )
        // Any result other than a fresh creation or a replay is reported with its class name as an
        // internal block.
        if (
            admitted !is AgentCreatePersistenceResult.Created &&
            admitted !is AgentCreatePersistenceResult.Replayed
        ) {
            throw DeliveryGate(
                DeliveryState.BLOCKED_INTERNAL,
                "Canonical delivery broker admission failed: ${admitted::class.java.simpleName}",
            )
        }

        val binding = deliveryJson.decodeFromString<DeliveryCredentialBinding>(
            store.readArtifact("Artifacts/credential-binding.json")
        )
        val credentialPath = ColterPathBoundary().requireOwned(Path.of(binding.trelloCredentialFile))
        // With NOFOLLOW_LINKS, a symlink is not a regular file and is rejected; files over 64,000
        // bytes are also rejected.
        require(Files.isRegularFile(credentialPath, LinkOption.NOFOLLOW_LINKS) && Files.size(credentialPath) <= 64_000)
        // The file must belong to the same operator name that requireOperator returned at the
        // start.
        require(Files.getOwner(credentialPath).name == operator)
        val permissions = Files.getPosixFilePermissions(credentialPath)
        // Any group or other bit fails the check. For example, mode 0600 passes, but 0640 fails
        // because of GROUP_READ.
        require(
            permissions.none {
                it == PosixFilePermission.GROUP_READ ||
                    it == PosixFilePermission.GROUP_WRITE ||
                    it == PosixFilePermission.GROUP_EXECUTE ||
                    it == PosixFilePermission.OTHERS_READ ||
                    it == PosixFilePermission.OTHERS_WRITE ||
                    it == PosixFilePermission.OTHERS_EXECUTE
            }
        ) { "Credential input must be owner-only" }
        // The credential is parsed before the loop, so it is read and validated even when the
        // Trello connection already exists.
        val trelloSecret = parseOwnedTrelloCredential(Files.readAllBytes(credentialPath))
        val connections = linkedMapOf<String, String>()
        for (moduleKey in listOf("trello", "github")) {
            // single throws if the module key is missing or appears twice.
            val module = HostRuntime.moduleService.listModuleDefinitions().single { it.key == moduleKey }
            HostRuntime.commercialCatalogueService.enableFreeModule(
                EnableFreeModuleRequest(
                    idempotencyKey = "delivery-enable-$moduleKey",
                    tenantId = tenant.id,
                    moduleId = module.id,
                )
            )
            val providerAccountId = if (moduleKey == "trello") binding.trelloAccountId else binding.githubAccountId
            val providerIdentity = if (moduleKey == "trello") config.boardId else config.repositoryName
            // The id hashes tenant, module and board or repository, keeping 24 characters.
            // Pointing config at a new repository gives a new id, so a new connection is imported
            // and the old one is left in place.
            val connectionId = "delivery-connection-" + deliveryHash("${tenant.id}:$moduleKey:$providerIdentity").take(24)
            val existing = HostRuntime.connectionRepository.connectionForTenant(tenant.id, connectionId)
            if (existing == null) {
                val secret = if (moduleKey == "trello") {
                    trelloSecret
                } else {
                    // Null and blank tokens are treated alike and stop bootstrap before any GitHub
                    // credential is imported.
                    githubToken?.takeIf { it.isNotBlank() } ?: throw DeliveryGate(
                        DeliveryState.BLOCKED_EXTERNAL,
                        "An owned GitHub credential must be piped to bootstrap stdin; no ambient token is borrowed",
                    )
                }
                HostRuntime.connectionService.importOwnedLocalCredential(
                    tenantId = tenant.id,
                    moduleDefinitionId = module.id,
                    connectionId = connectionId,
                    providerIdentity = providerIdentity,
                    secret = secret,
                    expectedProviderAccountId = providerAccountId,
                    ownerActorId = config.authority.operatorId,
                )
            } else {
                // Identity is already part of the hashed id, so a mismatch here mostly means the
                // account or module id differs from the binding.
                require(
                    existing.providerAccountId == providerAccountId &&
                        existing.providerIdentity == providerIdentity &&
                        existing.moduleId == module.id
                )
                // Readiness is compared by enum constant name; any state other than READY fails.
                require(HostRuntime.connectionService.resolve(tenant.id, connectionId).readiness.name == "READY") {
                    "Owned canonical connection is not ready"
                }
            }
            val definition = checkNotNull(HostRuntime.moduleService.moduleDefinition(module.id))
            // Only these write capabilities are executed; every other declared write capability is
            // denied in a new assignment.
            val allowedWrites = if (moduleKey == "trello") {
                setOf("trello.cards.update", "trello.cards.move")
            } else {
                setOf("github.pull_requests.create", "github.pull_requests.comment")
            }
            // The assignment is created only when none exists, so grants on an existing assignment
            // are left as they are even if allowedWrites has changed since; only its connection is
            // moved to this one when the board or repository has changed.
            val assignment = HostRuntime.moduleRepository.assignment(tenant.id, config.authority.actorId, module.id)
            if (assignment == null) {
                HostRuntime.moduleService.createAssignment(
                    CreateAssignmentRequest(
                        idempotencyKey = "delivery-assign-$moduleKey",
                        tenantId = tenant.id,
                        agentId = config.authority.actorId,
                        moduleId = module.id,
                        connectionId = connectionId,
                        grants = definition.declaredCapabilities.map { capability ->
                            CapabilityGrantDto(
                                capabilityKey = capability.key,
                                grantMode = when {
                                    // Non-write capabilities are READ regardless of the set. A
                                    // Trello write other than update or move falls to DENIED.
                                    !capability.write -> GrantModeDto.READ
                                    capability.key in allowedWrites -> GrantModeDto.EXECUTE
                                    else -> GrantModeDto.DENIED
                                },
                            )
                        },
                    )
                )
            } else if (assignment.connectionId != connectionId) {
                // Only the connection is changed; the grants stay as first created.
                HostRuntime.moduleRepository.updateAssignmentConnection(tenant.id, assignment.id, connectionId)
            }
            // The linked map keeps Trello before GitHub, matching the loop order.
            connections[moduleKey] = connectionId
        }
        // The ids are saved only after both modules succeed. A failure partway leaves earlier host
        // changes in place but no saved connection ids.
        store.saveConfiguration(
            config.copy(
                trelloConnectionId = checkNotNull(connections["trello"]),
                githubConnectionId = checkNotNull(connections["github"]),
            )
        )
        // The summary carries ids and fixed flag strings only; the secret values never enter it.
        return mapOf(
            "tenantId" to tenant.id,
            "trelloConnectionId" to checkNotNull(connections["trello"]),
            "githubConnectionId" to checkNotNull(connections["github"]),
            "modelId" to model.id,
            "providerModel" to model.modelId,
            "credentialValuesExposed" to "false",
            "cashUsd" to "0.0",
        )
    }
}
