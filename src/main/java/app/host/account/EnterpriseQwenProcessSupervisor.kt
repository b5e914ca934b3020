/*
 * Starts, health-checks and stops one llama-server process per account id, and sends streamed chat
 * completions either to that process or to a remote OpenAI-compatible endpoint configured through
 * environment variables. The processes map holds each live process with its port, spec and key,
 * and specs remembers the spec a process last started with, which currentSpec falls back on. The
 * private start and stop run only inside a per-account lock, so ensure, restart and terminate for
 * one account never interleave, while different accounts proceed independently. The companion
 * supplies defaults from the environment and home directory, plus Ollama discovery and memory
 * probes.
 */
package app.host.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Runs and talks to the local Qwen model: one llama-server process per account, bound to loopback
 * on a free port and keyed with a per-process secret so only this host can call it. Inference goes
 * to that process, or to the configured OpenAI-compatible endpoint when no local runtime exists.
 */
class EnterpriseQwenProcessSupervisor(
    private val remoteBaseUrl: String? = defaultRemoteBaseUrl().takeIf { it.isNotBlank() },
    private val remoteModelId: String? = defaultRemoteModelId(),
    private val telemetrySink: ((TelemetrySnapshot) -> Unit)? = null,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build(),
    private val startupTimeoutMillis: Long = 120_000,
) {
    /** What a running account process looks like right now. */
    data class TelemetrySnapshot(
        val accountId: String,
        val servingPid: Long?,
        val liveHealthStatus: String,
        val rssMemoryMb: Double,
        val port: Int?,
        val modelId: String?,
    )

    // apiKey is the random bearer secret handed to the process, and it is sent with every health
    // and inference request to it.
    private class Running(val process: Process, val port: Int, val spec: EnterpriseQwenRuntimeConfigSpec, val apiKey: String)

    // Entries are added only after a passing health check. A process that dies later stays here
    // until stop removes it, which is why readers check isAlive.
    private val processes = ConcurrentHashMap<String, Running>()
    private val specs = ConcurrentHashMap<String, EnterpriseQwenRuntimeConfigSpec>()

    /** The spec last ensured for the account, or the default desktop spec. */
    fun currentSpec(accountId: String): EnterpriseQwenRuntimeConfigSpec = specs[accountId] ?: EnterpriseQwenRuntimeConfigSpec(
        accountId = accountId,
        modelId = BASELINE_MODEL_ID,
        modelVersion = BASELINE_MODEL_ID,
        binaryPath = defaultBinaryPath(),
        launchModelPath = defaultModelPath(),
    )

    // The remote model id is used only when the spec's files are not launchable, no process is
    // recorded for the account, and a remote URL is set. For example, missing files, no process
    // and a null remoteModelId still give spec.modelId.
    fun effectiveModelIdForSpec(spec: EnterpriseQwenRuntimeConfigSpec): String =
        if (!launchable(spec) && processes[spec.accountId] == null && remoteBaseUrl != null) remoteModelId ?: spec.modelId
        else spec.modelId

    /** True when the desktop account has a live process, launchable files, or a configured endpoint. */
    fun hasRunnableDesktopTarget(): Boolean =
        processes[DESKTOP]?.process?.isAlive == true || launchable(currentSpec(DESKTOP)) || remoteBaseUrl != null

    /** Starts the account's process for [spec] unless the same spec is already running. */
    fun ensureEnterpriseProcess(accountId: String, spec: EnterpriseQwenRuntimeConfigSpec) = synchronized(lockFor(accountId)) {
        val running = processes[accountId]
        // A live process started from an equal spec is reused. A dead one or a different spec is
        // stopped and replaced, and start throws if the files are missing.
        if (running != null && running.process.isAlive && running.spec == spec) return@synchronized
        stop(accountId)
        start(accountId, spec)
    }

    /** Replaces whatever runs for the account with a fresh process for [spec]. */
    fun recoverOrRestartTenantProcess(accountId: String, spec: EnterpriseQwenRuntimeConfigSpec) = synchronized(lockFor(accountId)) {
        // Unlike ensureEnterpriseProcess, this restarts even a healthy process with an equal spec.
        stop(accountId)
        start(accountId, spec)
    }

    /** Stops the account's process; [wipeEnclaveSeed] also forgets its spec, so nothing restarts it implicitly. */
    fun terminateAndRemoveTenantProcess(accountId: String, wipeEnclaveSeed: Boolean = false) = synchronized(lockFor(accountId)) {
        stop(accountId)
        // Without the wipe, the spec stays in specs, so currentSpec keeps returning it after the
        // stop.
        if (wipeEnclaveSeed) specs.remove(accountId)
    }

    // This runs without the account lock. The health check it makes can block for up to two
    // seconds, and passing persist false skips the sink.
    fun telemetrySnapshot(accountId: String, persist: Boolean = true): TelemetrySnapshot {
        val running = processes[accountId]?.takeIf { it.process.isAlive }
        val snapshot = TelemetrySnapshot(
            accountId = accountId,
            servingPid = running?.process?.pid(),
            liveHealthStatus = when {
                // A dead or absent process reports STOPPED, with 0.0 memory and null port and
                // model.
                running == null -> "STOPPED"
                healthy(running) -> "HEALTHY"
                else -> "UNHEALTHY"
            },
            rssMemoryMb = running?.process?.pid()?.let(::rssMegabytes) ?: 0.0,
            port = running?.port,
            modelId = running?.spec?.modelId,
        )
        if (persist) telemetrySink?.invoke(snapshot)
        return snapshot
    }

    /**
     * Sends [messages] to the account's runtime as a streamed chat completion and assembles the
     * reply. The local process is started on demand when its files are present.
     */
    suspend fun executeStreamingInference(
        accountId: String,
        messages: List<EnterpriseQwenChatMessage>,
        maxOutputTokens: Int,
        temperature: Double,
        targetSpec: EnterpriseQwenRuntimeConfigSpec = currentSpec(accountId),
    ): EnterpriseStreamingInferenceResult = withContext(Dispatchers.IO) {
        // The local path is taken when the files are launchable or a process is alive. If the
        // files are missing and the live process runs a different spec, ensure stops it and start
        // then throws 412.
        val local = if (launchable(targetSpec) || processes[accountId]?.process?.isAlive == true) {
            ensureEnterpriseProcess(accountId, targetSpec)
            // The entry is read after the lock is released. It is null only if start did not
            // record one.
            processes[accountId]
        } else {
            null
        }
        val (baseUrl, apiKey, modelId) = when {
            local != null -> Triple("http://127.0.0.1:${local.port}", local.apiKey, targetSpec.modelId)
            // Trailing slashes are trimmed from the remote URL. Its key comes from the environment
            // and may be absent, in which case no Authorization header is sent.
            remoteBaseUrl != null -> Triple(remoteBaseUrl.trimEnd('/'), System.getenv("COLTER_QWEN_REMOTE_API_KEY"), remoteModelId ?: targetSpec.modelId)
            else -> throw EnterpriseRuntimeExecutionException(503, "LOCAL_RUNTIME_UNAVAILABLE", "No local Qwen runtime or configured endpoint is available")
        }
        val body = buildJsonObject {
            put("model", modelId)
            put("messages", json.encodeToJsonElement(ListSerializer(EnterpriseQwenChatMessage.serializer()), messages))
            put("max_tokens", maxOutputTokens)
            put("temperature", temperature)
            put("stream", true)
            put("stream_options", buildJsonObject { put("include_usage", true) })
        }.toString()
        val request = HttpRequest.newBuilder(URI("${baseUrl.removeSuffix("/v1")}/v1/chat/completions"))
            .timeout(Duration.ofMinutes(10))
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .apply { apiKey?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofLines())
        } catch (failure: Exception) {
            throw EnterpriseRuntimeExecutionException(503, "LOCAL_RUNTIME_UNREACHABLE", "The Qwen runtime did not answer", failure)
        }
        if (response.statusCode() !in 200..299) {
            // The rejected stream is closed unread, and the runtime's status code is carried into
            // the error message.
            response.body().close()
            throw EnterpriseRuntimeExecutionException(502, "LOCAL_RUNTIME_REJECTED", "The Qwen runtime refused the request (HTTP ${response.statusCode()})")
        }
        val text = StringBuilder()
        var promptTokens = 0
        var completionTokens = 0
        var cachedTokens: Int? = null
        response.body().use { lines ->
            for (line in lines) {
                // Only server-sent-event data lines are used, and blank, event or comment lines
                // are skipped; for example "data: {...}" yields "{...}".
                val data = line.removePrefix("data:").trim().takeIf { line.startsWith("data:") } ?: continue
                if (data == "[DONE]") break
                // A chunk that does not parse as a JSON object is skipped, so it does not fail the
                // stream.
                val chunk = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: continue
                ((chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
                    ?.let { it["delta"] as? JsonObject }
                    ?.let { (it["content"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                    ?.let(text::append)
                (chunk["usage"] as? JsonObject)?.let { usage ->
                    promptTokens = usage.int("prompt_tokens") ?: promptTokens
                    completionTokens = usage.int("completion_tokens") ?: completionTokens
                    // Usage fields overwrite earlier values only when present. A timings cache_n
                    // on the same or a later chunk then takes precedence over
                    // prompt_tokens_details.
                    cachedTokens = (usage["prompt_tokens_details"] as? JsonObject)?.int("cached_tokens") ?: cachedTokens
                }
                (chunk["timings"] as? JsonObject)?.int("cache_n")?.let { cachedTokens = it }
            }
        }
        // If the stream ends without [DONE], the text gathered so far is still returned, with
        // token counts of 0 where no usage arrived.
        EnterpriseStreamingInferenceResult(text.toString(), promptTokens, completionTokens, cachedTokens, modelId)
    }

    // Any exception, such as an invalid path string, counts as not launchable.
    private fun launchable(spec: EnterpriseQwenRuntimeConfigSpec): Boolean =
        runCatching {
            val binary = Path.of(spec.binaryPath)
            Files.isRegularFile(binary) && Files.isExecutable(binary) && Files.isRegularFile(Path.of(spec.launchModelPath))
        }.getOrDefault(false)

    private fun start(accountId: String, spec: EnterpriseQwenRuntimeConfigSpec) {
        if (!launchable(spec)) {
            throw EnterpriseRuntimeExecutionException(412, "LOCAL_RUNTIME_MISSING", "The local runtime binary or model file is missing")
        }
        // The free port is taken by binding port 0 and closing that socket before the process
        // binds the port itself.
        val port = ServerSocket(0).use { it.localPort }
        // 32 random bytes encode to a 43-character base64url key without padding.
        val apiKey = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        // parallelSlots is raised to at least 1. The merged output is discarded, so the process
        // never blocks on a full pipe.
        val builder = ProcessBuilder(
            spec.binaryPath,
            "--model", spec.launchModelPath,
            "--alias", spec.modelId,
            "--host", "127.0.0.1",
            "--port", port.toString(),
            "--ctx-size", spec.maxContextTokens.toString(),
            "--parallel", spec.parallelSlots.coerceAtLeast(1).toString(),
            "--batch-size", spec.modelCapacityTokens.toString(),
            "--n-predict", spec.maxResponseTokens.toString(),
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        // The key travels in the environment, never on the command line other users can read.
        builder.environment()["LLAMA_ARG_API_KEY"] = apiKey
        val process = try {
            builder.start()
        } catch (failure: Exception) {
            throw EnterpriseRuntimeExecutionException(500, "LOCAL_RUNTIME_START_FAILED", "The local runtime could not be started", failure)
        }
        val running = Running(process, port, spec, apiKey)
        // Health is polled every 250 ms until it answers 200. The wait ends early if the process
        // exits; with the default 120000 ms that is about 480 polls.
        val deadline = System.currentTimeMillis() + startupTimeoutMillis
        while (!healthy(running)) {
            if (!process.isAlive || System.currentTimeMillis() > deadline) {
                // A process that failed to start is destroyed, and the maps are left untouched, so
                // after stop the account has no entry at all.
                process.destroyForcibly()
                throw EnterpriseRuntimeExecutionException(503, "LOCAL_RUNTIME_NOT_READY", "The local runtime did not become ready")
            }
            Thread.sleep(250)
        }
        // The process is recorded only once it is healthy, together with its spec.
        processes[accountId] = running
        specs[accountId] = spec
    }

    private fun stop(accountId: String) {
        val running = processes.remove(accountId) ?: return
        // A graceful destroy gets ten seconds before a forced kill.
        running.process.destroy()
        if (!running.process.waitFor(10, TimeUnit.SECONDS)) running.process.destroyForcibly()
    }

    // Any failure, including a timeout or refused connection, counts as unhealthy rather than
    // throwing.
    private fun healthy(running: Running): Boolean = runCatching {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${running.port}/health"))
            .timeout(Duration.ofSeconds(2))
            .header("Authorization", "Bearer ${running.apiKey}")
            .GET().build()
        http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200
    }.getOrDefault(false)

    // Lock objects are created once per account id and never removed.
    private fun lockFor(accountId: String): Any = locks.computeIfAbsent(accountId) { Any() }

    private val locks = ConcurrentHashMap<String, Any>()

    private fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull

    companion object {
        private const val DESKTOP = "personal-desktop"
        /**
         * This id is also the default model and the name of the default model file.
         */
        private const val BASELINE_MODEL_ID = "qwen2.5-1.5b-instruct-q4_k_m"
        private val json = Json { ignoreUnknownKeys = true }
        private val colterHome: File get() = File(System.getProperty("user.home"), ".colter")

        /**
         * An environment override wins. Otherwise the binary is expected in a runtime folder under
         * the user's home directory, with .exe on Windows.
         */
        fun defaultBinaryPath(): String = env("COLTER_LLAMA_SERVER_BINARY")
            ?: File(colterHome, "runtime/" + if (isWindows()) "llama-server.exe" else "llama-server").path

        fun defaultModelPath(): String = env("COLTER_QWEN_MODEL_PATH")
            ?: File(colterHome, "models/$BASELINE_MODEL_ID.gguf").path

        /** An OpenAI-compatible Qwen endpoint to use instead of a local process; blank when none. */
        fun defaultRemoteBaseUrl(): String = env("COLTER_QWEN_REMOTE_BASE_URL").orEmpty()

        fun defaultRemoteModelId(): String? = env("COLTER_QWEN_REMOTE_MODEL_ID")

        fun defaultLocalOllamaBaseUrl(): String = env("OLLAMA_HOST")?.let { host ->
            if (host.startsWith("http://") || host.startsWith("https://")) host else "http://$host"
        } ?: "http://127.0.0.1:11434"

        /** The model names a running Ollama reports at `/api/tags`; empty when it does not answer. */
        fun discoverOllamaModelsFromEndpoint(baseUrl: String, timeoutMillis: Long = 1_000): List<String> = runCatching {
            // A separate client applies the timeout to both connect and request. Any failure, or a
            // non-200 status, gives an empty list.
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMillis)).build()
            val request = HttpRequest.newBuilder(URI(baseUrl.trim().trimEnd('/') + "/api/tags"))
                .timeout(Duration.ofMillis(timeoutMillis)).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) return@runCatching emptyList()
            (json.parseToJsonElement(response.body()).jsonObject["models"] as? JsonArray).orEmpty()
                .mapNotNull { ((it as? JsonObject)?.get("name") as? JsonPrimitive)?.content?.takeIf(String::isNotBlank) }
        }.getOrDefault(emptyList())

        /** The first Qwen model, preferring instruction-tuned ones; otherwise the first model. */
        fun selectPreferredQwenOrFirstModel(models: List<String>): String? {
            // For ["llama3", "qwen2.5", "qwen2.5-instruct"] this picks qwen2.5-instruct. Without
            // any qwen entry it picks llama3, and an empty list gives null.
            val qwen = models.filter { it.contains("qwen", ignoreCase = true) }
            return qwen.firstOrNull { it.contains("instruct", ignoreCase = true) } ?: qwen.firstOrNull() ?: models.firstOrNull()
        }

        /**
         * Reports 0 when the platform bean is not the com.sun variant.
         */
        fun detectPhysicalMemoryBytes(): Long = runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
        }.getOrDefault(0L)

        /**
         * VmRSS and ps rss are in kilobytes, so 524288 becomes 512.0 MB. Any failure reports 0.0.
         */
        private fun rssMegabytes(pid: Long): Double = runCatching {
            val status = File("/proc/$pid/status")
            if (status.canRead()) {
                status.readLines().first { it.startsWith("VmRSS:") }.split(Regex("\\s+"))[1].toDouble() / 1024.0
            } else {
                val ps = ProcessBuilder("ps", "-o", "rss=", "-p", pid.toString()).start()
                ps.inputStream.bufferedReader().readText().trim().toDouble() / 1024.0
            }
        }.getOrDefault(0.0)

        /**
         * Blank or whitespace-only variables are treated as unset.
         */
        private fun env(name: String): String? = System.getenv(name)?.trim()?.takeIf { it.isNotEmpty() }

        private fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
    }
}
