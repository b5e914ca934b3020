/*
 * Prepares the local workspace on startup and, when no usable chat provider exists yet, registers
 * one personal default model; it also maps the local AI first-run HTTP endpoints onto a service.
 * `initialize` ensures the workspace and user rows, runs the development seeder only on a
 * development channel when asked, then calls `seedPersonalModelIfEmpty`. That method first
 * disables a recorded local Qwen provider whose files are gone, stops if any provider is enabled
 * and online or any other provider exists, then tries a remote URL, local llama-server files and
 * Ollama discovery in that order. The first source that is usable writes its provider, health and
 * model rows, and becomes the application default only if none is set. The routes send `no-store`
 * responses and turn `LocalAiOperationException` into its own status and code where they catch it.
 */
package app.host.seed

import app.host.account.EnterpriseQwenProcessSupervisor
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Clock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.UUID

/**
 * The fixed provider and model ids let later runs, the reconcile step and the default check all
 * address the same rows.
 */
object LocalWorkspaceBootstrap {
    /**
     * All three seed branches use this one idempotency key, so whichever branch sets the
     * application default sets it under the same key.
     */
    private const val PERSONAL_DEFAULT_ASSIGNMENT_KEY = "bootstrap-personal-default-model-v1"

    const val PROVIDER_ID_LOCAL_QWEN = "provider-colter-local-qwen"
    const val MODEL_DEF_ID_LOCAL_QWEN = "model-colter-local-qwen"

    const val PROVIDER_ID_REMOTE_QWEN = "provider-colter-qwen-remote"
    const val MODEL_DEF_ID_REMOTE_QWEN = "model-colter-qwen-remote"

    const val PROVIDER_ID_LOCAL_OLLAMA = "provider-local-ollama"

    /**
     * Default arguments are read from the environment on every call. Development fixtures are off
     * unless COLTER_DEV_SEED is "true" in any case, and auto-seeding is on unless
     * COLTER_PERSONAL_MODEL_AUTOSEED_DISABLE is "true". With neither variable set, fixtures are
     * skipped and seeding runs.
     */
    fun initialize(
        database: Database,
        userId: String,
        rootPath: String,
        channel: String? = System.getenv("COLTER_KEYCHAIN_CHANNEL"),
        developmentFixturesRequested: Boolean = System.getenv("COLTER_DEV_SEED")?.equals("true", ignoreCase = true) == true,
        autoSeedPersonalModel: Boolean = System.getenv("COLTER_PERSONAL_MODEL_AUTOSEED_DISABLE")?.equals("true", ignoreCase = true) != true,
        remoteBaseUrl: String? = EnterpriseQwenProcessSupervisor.defaultRemoteBaseUrl(),
        remoteModelId: String? = EnterpriseQwenProcessSupervisor.defaultRemoteModelId(),
        llamaServerBinaryPath: String = EnterpriseQwenProcessSupervisor.defaultBinaryPath(),
        ggufModelPath: String = EnterpriseQwenProcessSupervisor.defaultModelPath(),
        ollamaBaseUrl: String = EnterpriseQwenProcessSupervisor.defaultLocalOllamaBaseUrl(),
        ollamaModelsDiscoverer: (String) -> List<String> = { baseUrl ->
            EnterpriseQwenProcessSupervisor.discoverOllamaModelsFromEndpoint(baseUrl, timeoutMillis = 400)
        }
    ) {
        // The workspace and user are ensured on every start, before any seeding, so the dev seeder
        // can rely on both rows.
        val conversations = ConversationRepository(database)
        conversations.ensureWorkspace("ws-local", "Local Workspace", rootPath)
        conversations.ensureUser(userId, "Local User")

        // A missing or blank channel counts as development. For example, " DEV " trims to "dev"
        // and matches, while "stable" does not, and fixtures then stay off even when requested.
        val developmentChannel = channel.isNullOrBlank() || channel.trim().equals("dev", ignoreCase = true)
        if (developmentChannel && developmentFixturesRequested) {
            DevSeeder.seed(database, conversations, userId)
        }

        // With auto-seeding disabled, the reconcile step for a missing local runtime is skipped as
        // well, because it lives inside `seedPersonalModelIfEmpty`.
        if (autoSeedPersonalModel) {
            seedPersonalModelIfEmpty(
                database = database,
                remoteBaseUrl = remoteBaseUrl,
                remoteModelId = remoteModelId,
                llamaServerBinaryPath = llamaServerBinaryPath,
                ggufModelPath = ggufModelPath,
                ollamaBaseUrl = ollamaBaseUrl,
                ollamaModelsDiscoverer = ollamaModelsDiscoverer
            )
        }
    }

    /**
     * Takes the same defaults as `initialize`. The discoverer parameter lets a caller replace the
     * Ollama network lookup, which by default uses a 400 ms timeout.
     */
    internal fun seedPersonalModelIfEmpty(
        database: Database,
        remoteBaseUrl: String? = EnterpriseQwenProcessSupervisor.defaultRemoteBaseUrl(),
        remoteModelId: String? = EnterpriseQwenProcessSupervisor.defaultRemoteModelId(),
        llamaServerBinaryPath: String = EnterpriseQwenProcessSupervisor.defaultBinaryPath(),
        ggufModelPath: String = EnterpriseQwenProcessSupervisor.defaultModelPath(),
        ollamaBaseUrl: String = EnterpriseQwenProcessSupervisor.defaultLocalOllamaBaseUrl(),
        ollamaModelsDiscoverer: (String) -> List<String> = { baseUrl ->
            EnterpriseQwenProcessSupervisor.discoverOllamaModelsFromEndpoint(baseUrl, timeoutMillis = 400)
        }
    ) {
        val providers = ProviderRepository(database)
        val assignments = ModelAssignmentRepository(database)
        // A single timestamp is used throughout: provider health gets it as an ISO string, and
        // model rows get the `Instant` itself.
        val now = Clock.System.now()
        val nowIso = now.toString()

        // Reconcile: if a local Qwen provider exists but the GGUF runtime binary or model file
        // is not usable on disk, disable it and mark it UNAVAILABLE. Also clear the application
        // default if it points at this now-offline model.
        val localRuntimeAndModelPresent = run {
            // `Path.of` throws on a malformed path string, so each path is wrapped. A path that
            // cannot be built counts as a missing runtime or model rather than an error.
            val binary = runCatching { Path.of(llamaServerBinaryPath) }.getOrNull()
            val model = runCatching { Path.of(ggufModelPath) }.getOrNull()
            binary != null &&
                model != null &&
                Files.isRegularFile(binary) &&
                Files.isExecutable(binary) &&
                Files.isRegularFile(model) &&
                Files.isReadable(model)
        }
        val existingLocalQwen = providers.provider(PROVIDER_ID_LOCAL_QWEN)
        // The reconcile step only changes an existing row and never creates one. When the files
        // are absent, the provider is rewritten as disabled, keeping its recorded deployment name
        // or falling back to the built-in name.
        if (existingLocalQwen != null && !localRuntimeAndModelPresent) {
            providers.upsertProvider(
                id = PROVIDER_ID_LOCAL_QWEN,
                type = ProviderType.ON_DEVICE,
                displayName = "Colter Local Qwen",
                endpointUrl = "local://llama-server",
                executionLocation = ExecutionLocation.LOCAL,
                privacyClassification = PrivacyClassification.LOCAL_ONLY,
                enabled = false,
                credentialReference = null,
                defaultModel = existingLocalQwen.deploymentName ?: "qwen2.5-1.5b-instruct-q4_k_m"
            )
            providers.updateHealth(
                PROVIDER_ID_LOCAL_QWEN,
                HealthStatus.UNAVAILABLE,
                "Local Qwen runtime or GGUF model weights are not present on disk",
                nowIso
            )
            // The model row keeps `enabledByAdmin` set but is marked UNAVAILABLE with a reason, so
            // it stays listed while the provider is disabled.
            providers.upsertModel(
                ModelUpsert(
                    id = MODEL_DEF_ID_LOCAL_QWEN,
                    providerId = PROVIDER_ID_LOCAL_QWEN,
                    providerType = ProviderType.ON_DEVICE,
                    providerDisplayName = "Colter Local Qwen",
                    deploymentName = existingLocalQwen.deploymentName ?: "qwen2.5-1.5b-instruct-q4_k_m",
                    displayName = "Colter Local Qwen (${existingLocalQwen.deploymentName ?: "qwen2.5-1.5b-instruct-q4_k_m"})",
                    executionLocation = ExecutionLocation.LOCAL,
                    privacyClassification = PrivacyClassification.LOCAL_ONLY,
                    enabledByAdmin = true,
                    chatCapable = true,
                    embeddingCapable = false,
                    streamingSupported = true,
                    toolCallingSupported = false,
                    structuredOutputSupported = true,
                    defaultContextWindow = 4096,
                    200L,
                    null,
                    false,
                    false,
                    healthStatus = HealthStatus.UNAVAILABLE,
                    healthCheckedAtIso = now,
                    unavailableReason = "Local Qwen GGUF weights not present on disk"
                )
            )
            // The default is cleared only when it points at this model. The random UUID gives each
            // clear its own idempotency key, so a later reconcile is not treated as a repeat of an
            // earlier one.
            if (assignments.applicationDefault() == MODEL_DEF_ID_LOCAL_QWEN) {
                assignments.clearApplicationDefault("bootstrap-reconcile-missing-local-qwen-${UUID.randomUUID()}")
            }
        }
        // Any enabled, online provider ends seeding here. That includes a local Qwen row that is
        // still online because its files are present.
        val anyEnabledOnline = providers.listProviders().any { it.enabled && it.healthStatus == HealthStatus.ONLINE }
        if (anyEnabledOnline) return

        // Seed defaults only when no provider other than the local Qwen one exists yet.
        val anyNotLocalQwen = providers.listProviders().any { it.id != PROVIDER_ID_LOCAL_QWEN }
        if (anyNotLocalQwen) return

        // A blank or whitespace-only remote URL becomes null, which passes control to the local
        // branches.
        val normalizedRemoteUrl = remoteBaseUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        if (normalizedRemoteUrl != null) {
            val executionLocation = if (isLoopbackEndpoint(normalizedRemoteUrl)) ExecutionLocation.LOCAL else ExecutionLocation.CLOUD
            val privacyClassification = if (executionLocation == ExecutionLocation.LOCAL) {
                PrivacyClassification.LOCAL_ONLY
            } else {
                PrivacyClassification.PRIVATE_CLOUD
            }
            // A missing or blank remote model id falls back to the same built-in deployment name
            // used by the local branches.
            val effectiveModelId = remoteModelId?.trim()?.takeIf { it.isNotEmpty() } ?: "qwen2.5-1.5b-instruct-q4_k_m"
            providers.upsertProvider(
                id = PROVIDER_ID_REMOTE_QWEN,
                type = ProviderType.OPENAI_COMPATIBLE,
                displayName = "Colter Qwen Runtime",
                endpointUrl = normalizedRemoteUrl,
                executionLocation = executionLocation,
                privacyClassification = privacyClassification,
                enabled = true,
                credentialReference = null,
                defaultModel = effectiveModelId
            )
            // The provider is marked ONLINE without this method making any request to the
            // endpoint.
            providers.updateHealth(
                PROVIDER_ID_REMOTE_QWEN,
                HealthStatus.ONLINE,
                "Configured OpenAI-compatible Qwen endpoint ready",
                nowIso
            )
            providers.upsertModel(
                ModelUpsert(
                    id = MODEL_DEF_ID_REMOTE_QWEN,
                    providerId = PROVIDER_ID_REMOTE_QWEN,
                    providerType = ProviderType.OPENAI_COMPATIBLE,
                    providerDisplayName = "Colter Qwen Runtime",
                    deploymentName = effectiveModelId,
                    displayName = "Colter Qwen ($effectiveModelId)",
                    executionLocation = executionLocation,
                    privacyClassification = privacyClassification,
                    enabledByAdmin = true,
                    chatCapable = true,
                    embeddingCapable = false,
                    streamingSupported = true,
                    toolCallingSupported = false,
                    structuredOutputSupported = true,
                    defaultContextWindow = 8192,
                    250L,
                    null,
                    true,
                    true,
                    healthStatus = HealthStatus.ONLINE,
                    healthCheckedAtIso = now,
                    unavailableReason = null
                )
            )
            // An existing application default is left untouched. The return after this means a
            // configured remote URL always takes precedence over local files and Ollama.
            if (assignments.applicationDefault() == null) {
                assignments.set(
                    idempotencyKey = PERSONAL_DEFAULT_ASSIGNMENT_KEY,
                    level = ModelAssignmentLevel.APPLICATION_DEFAULT,
                    modelId = MODEL_DEF_ID_REMOTE_QWEN,
                    null,
                    null
                )
            }
            return
        }

        // The same file checks as the reconcile step run again, so the local runtime is seeded
        // only when the binary is an executable regular file and the model is a readable regular
        // file.
        val localBinary = runCatching { Path.of(llamaServerBinaryPath) }.getOrNull()
        val localModel = runCatching { Path.of(ggufModelPath) }.getOrNull()
        val hasLocalLlamaGguf = localBinary != null &&
            localModel != null &&
            Files.isRegularFile(localBinary) &&
            Files.isExecutable(localBinary) &&
            Files.isRegularFile(localModel) &&
            Files.isReadable(localModel)

        if (hasLocalLlamaGguf) {
            val discoveredModel = localModel
            // The deployment name comes from the model file name. For example, "qwen2.5-7b.gguf"
            // becomes "qwen2.5-7b", while a file named just ".gguf" becomes empty and falls back
            // to the built-in name.
            val deploymentName = discoveredModel?.fileName
                ?.toString()
                ?.removeSuffix(".gguf")
                ?.takeIf { it.isNotEmpty() }
                ?: "qwen2.5-1.5b-instruct-q4_k_m"
            providers.upsertProvider(
                id = PROVIDER_ID_LOCAL_QWEN,
                type = ProviderType.ON_DEVICE,
                displayName = "Colter Local Qwen",
                endpointUrl = "local://llama-server",
                executionLocation  = ExecutionLocation.LOCAL,
                privacyClassification = PrivacyClassification.LOCAL_ONLY,
                enabled = true,
                credentialReference = null,
                defaultModel = deploymentName
            )
            providers.updateHealth(
                PROVIDER_ID_LOCAL_QWEN,
                HealthStatus.ONLINE,
                "Local Qwen GGUF runtime ready",
                nowIso
            )
            providers.upsertModel(
                ModelUpsert(
                    id = MODEL_DEF_ID_LOCAL_QWEN,
                    providerId = PROVIDER_ID_LOCAL_QWEN,
                    providerType = ProviderType.ON_DEVICE,
                    providerDisplayName = "Colter Local Qwen",
                    deploymentName = deploymentName,
                    displayName = "Colter Local Qwen ($deploymentName)",
                    executionLocation = ExecutionLocation.LOCAL,
                    privacyClassification  = PrivacyClassification.LOCAL_ONLY,
                    enabledByAdmin = true,
                    chatCapable = true,
                    embeddingCapable = false,
                    streamingSupported = true,
                    toolCallingSupported = false,
                    structuredOutputSupported = true,
                    defaultContextWindow = 8192,
                    200L,
                    null,
                    true,
                    true,
                    healthStatus = HealthStatus.ONLINE,
                    healthCheckedAtIso = now,
                    unavailableReason = null
                )
            )
            if (assignments.applicationDefault() == null) {
                assignments.set(
                    idempotencyKey = PERSONAL_DEFAULT_ASSIGNMENT_KEY,
                    level = ModelAssignmentLevel.APPLICATION_DEFAULT,
                    modelId = MODEL_DEF_ID_LOCAL_QWEN,
                    null,
                    null
                )
            }
            return
        }

        // A failing discoverer yields an empty list. Names are trimmed, blanks are dropped and
        // duplicates removed, so [" a", "a", ""] becomes ["a"]. An empty result seeds nothing.
        val discoveredOllamaModels = runCatching { ollamaModelsDiscoverer(ollamaBaseUrl) }
            .getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (discoveredOllamaModels.isNotEmpty()) {
            val normalizedBase = ollamaBaseUrl.trim().trimEnd('/')
            val ollamaEndpoint = if (normalizedBase.endsWith("/v1")) {
                normalizedBase.removeSuffix("/v1")
            } else {
                normalizedBase
            }
            providers.upsertProvider(
                id = PROVIDER_ID_LOCAL_OLLAMA,
                type = ProviderType.OLLAMA,
                displayName = "Local Ollama",
                endpointUrl = ollamaEndpoint,
                executionLocation  = ExecutionLocation.LOCAL,
                privacyClassification = PrivacyClassification.LOCAL_ONLY,
                enabled = true,
                credentialReference = null,
                defaultModel = null
            )
            providers.updateHealth(
                PROVIDER_ID_LOCAL_OLLAMA,
                HealthStatus.ONLINE,
                "Local Ollama runtime ready",
                nowIso
            )
            var preferredDefinitionId: String? = null
            // The preferred name is matched against the discovered names by exact equality below.
            // If nothing matches, the first discovered model becomes the default.
            val preferredModelId = EnterpriseQwenProcessSupervisor.selectPreferredQwenOrFirstModel(discoveredOllamaModels)
            // Each model gets an id from a slug. For example, "Qwen2.5:7B Instruct" lowercases,
            // each run of disallowed characters becomes "-", and the id is
            // "model-local-ollama-qwen2.5-7b-instruct". A name made only of disallowed characters
            // gives "default", and names that differ only in those characters map to the same id.
            discoveredOllamaModels.forEach { modelName ->
                val slug = modelName.lowercase(Locale.ROOT)
                    .replace(Regex("[^a-z0-9._-]+"), "-")
                    .trim('-')
                    .ifEmpty { "default" }
                val definitionId = "model-local-ollama-$slug"
                if (modelName == preferredModelId) {
                    preferredDefinitionId = definitionId
                }
                providers.upsertModel(
                    ModelUpsert(
                        id = definitionId,
                        providerId = PROVIDER_ID_LOCAL_OLLAMA,
                        providerType  = ProviderType.OLLAMA,
                        providerDisplayName = "Local Ollama",
                        deploymentName = modelName,
                        displayName = "Local Ollama ($modelName)",
                        executionLocation  = ExecutionLocation.LOCAL,
                        privacyClassification  = PrivacyClassification.LOCAL_ONLY,
                        enabledByAdmin = true,
                        chatCapable = true,
                        embeddingCapable = false,
                        streamingSupported = true,
                        toolCallingSupported = false,
                        structuredOutputSupported = true,
                        defaultContextWindow = 8192,
                        250L,
                        null,
                        true,
                        true,
                        healthStatus = HealthStatus.ONLINE,
                        healthCheckedAtIso = now,
                        unavailableReason = null
                    )
                )
            }
            // The fallback rebuilds the slug of the first model inline. It must stay identical to
            // the slug rules in the loop, or the default would name an id that was never written.
            val defaultDefinitionId = preferredDefinitionId
                ?: "model-local-ollama-${
                    discoveredOllamaModels.first().lowercase(Locale.ROOT)
                        .replace(Regex("[^a-z0-9._-]+"), "-")
                        .trim('-')
                        .ifEmpty { "default" }
                }"
            // As in the other branches, a default that already exists is kept.
            if (assignments.applicationDefault() == null) {
                assignments.set(
                    idempotencyKey = PERSONAL_DEFAULT_ASSIGNMENT_KEY,
                    level = ModelAssignmentLevel.APPLICATION_DEFAULT,
                    modelId = defaultDefinitionId,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Parse failures return false, so an unparsable URL is treated as cloud. Brackets are stripped
     * so "[::1]" matches. A value without a scheme has no host and is not loopback, and only the
     * three listed host forms are recognised.
     */
    private fun isLoopbackEndpoint(rawUrl: String): Boolean {
        return runCatching {
            val host = URI(rawUrl.trim()).host
                ?.lowercase(Locale.ROOT)
                ?.trim('[', ']')
            host == "127.0.0.1" || host == "localhost" || host == "::1"
        }.getOrDefault(false)
    }
}

/**
 * Every handler sets Cache-Control to no-store, so status and setup results are always fetched
 * fresh.
 */
fun Routing.localAiFirstRunRoutes(service: LocalAiFirstRunService) {
    route("/api/local-ai") {
        get("/status") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            call.respond(HttpStatusCode.OK, service.status())
        }

        post("/setup") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // An unreadable or missing body is treated like an empty one
            val rawBody = runCatching { call.receiveText() }.getOrDefault("").trim()
            // An empty body yields a default request, so `forceRedownload` takes its default
            // value.
            val payload = if (rawBody.isEmpty()) {
                LocalAiSetupRequestDto()
            } else {
                try {
                    // Unknown keys are ignored, but malformed JSON or wrong field types throw
                    // `SerializationException`. That produces a 400 VALIDATION_ERROR, and
                    // `return@post` stops the handler after the response is sent.
                    Json { ignoreUnknownKeys = true }.decodeFromString(LocalAiSetupRequestDto.serializer(), rawBody)
                } catch (e: SerializationException) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ErrorResponse(
                            code = "VALIDATION_ERROR",
                            message = "Malformed local AI setup request payload.",
                        ),
                    )
                    return@post
                }
            }
            try {
                // `LocalAiOperationException` carries its own HTTP status and error code, which
                // are passed through. Other exceptions are not caught here.
                call.respond(HttpStatusCode.OK, service.startSetup(payload.forceRedownload))
            } catch (e: LocalAiOperationException) {
                call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(code = e.code, message = e.message))
            }
        }

        post("/cancel") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // Unlike setup, verify and restart, this handler has no `LocalAiOperationException`
            // mapping, so a failure from `cancelSetup` is not turned into an `ErrorResponse` here.
            call.respond(HttpStatusCode.OK, service.cancelSetup())
        }

        post("/verify") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            try {
                call.respond(HttpStatusCode.OK, service.verifyAndActivate())
            } catch (e: LocalAiOperationException) {
                call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(code = e.code, message = e.message))
            }
        }

        post("/restart") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            try {
                call.respond(HttpStatusCode.OK, service.restartRuntime())
            } catch (e: LocalAiOperationException) {
                call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(code = e.code, message = e.message))
            }
        }

        delete("/model") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // Removing the model also has no exception mapping, and a successful result is always
            // sent with 200.
            call.respond(HttpStatusCode.OK, service.removeModel())
        }
    }
}
