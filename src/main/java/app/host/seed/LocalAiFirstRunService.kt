/*
 * Runs first-run setup for an on-device language model. It checks the runtime binary, hardware and
 * disk, downloads the weights into a ".part" file with resume and per-hop host checks, and
 * verifies size, GGUF header and SHA-256. It then moves the file into place and asks the process
 * supervisor to start the runtime. Progress lives in a volatile snapshot written by the background
 * job, and status() combines it with file, manifest, memory, disk, supervisor telemetry and
 * repository state. A JSON manifest beside the model caches the verified digest, keyed by size and
 * modification time, so status calls avoid re-hashing. Activation upserts the provider and model
 * records as online and may take over the application default; removeModel reverses this.
 */
package app.host.seed

import app.host.account.EnterpriseQwenProcessSupervisor
import app.host.account.EnterpriseQwenRuntimeConfigSpec
import app.host.account.EnterpriseRuntimeExecutionException
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Paths, hardware probes, disk probes, the clock and the expected artifact size and digest are all
 * constructor lambdas or values, so each can be replaced; the defaults read the supervisor's
 * paths, the environment and the JVM.
 */
class LocalAiFirstRunService(
  private val providers: ProviderRepository,
  private val assignments: ModelAssignmentRepository,
  private val supervisor: EnterpriseQwenProcessSupervisor,
  private val broadcaster: RealtimeBroadcaster? = null,
  private val binaryPathLookup: () -> String = { EnterpriseQwenProcessSupervisor.defaultBinaryPath() },
  private val modelPathLookup: () -> String = { EnterpriseQwenProcessSupervisor.defaultModelPath() },
  private val downloadUrlLookup: () -> String = { defaultModelDownloadUrl() },
  private val expectedBytes: Long = BASELINE_EXPECTED_BYTES,
  private val expectedSha256: String = BASELINE_EXPECTED_SHA256,
  private val requiredFreeDiskBytes: Long = MINIMUM_FREE_DISK_BYTES,
  private val minimumSupportedRamBytes: Long = MINIMUM_SUPPORTED_RAM_BYTES,
  private val usableDiskBytesLookup: (Path) -> Long = { path -> detectUsableDiskBytes(path) },
  private val totalDiskBytesLookup: (Path) -> Long = { path -> detectTotalDiskBytes(path) },
  private val physicalMemoryBytesLookup: () -> Long = { detectPhysicalMemoryBytes() },
  private val architectureLookup: () -> String = { detectArchitecture() },
  private val requireAppleSiliconOnMac: Boolean = true,
  private val allowLoopbackHttpForTests: Boolean = false,
  private val clockMillis: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {
  // SupervisorJob keeps one failed download from cancelling the scope, and Dispatchers.IO suits
  // the blocking file and socket calls the job makes.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Guards starting, cancelling and removing the job, and also the progress writes inside the
  // download loop, so a CANCELLED snapshot written by cancelSetup is not replaced by a later
  // DOWNLOADING write.
  private val stateLock = Any()
  // ignoreUnknownKeys lets a manifest carrying extra fields still decode; a decode failure would
  // otherwise force a full re-hash of the model.
  private val manifestJson = Json { ignoreUnknownKeys = true; prettyPrint = true }
  @Volatile private var activeJob: Job? = null
  // Polled by the download loop on every buffer and by the background task before verification,
  // alongside the thread's interrupt flag.
  @Volatile private var cancelRequested: Boolean = false
  // Written by request threads and by the download thread, read by status(); it is replaced as a
  // whole on each update rather than edited field by field.
  @Volatile private var downloadSnapshot: LocalAiDownloadProgressDto =
    LocalAiDownloadProgressDto("IDLE", 0L, expectedBytes, 0.0, 0L, null, clockMillis(), null, null)

  // The flag is set before cancelling, so the download loop stops at its next check even if the
  // interrupt reaches the thread late.
  override fun close() {
    cancelRequested = true
    activeJob?.cancel()
  }

  // Mostly read-only, but readCachedOrFastVerifyManifest may hash a correctly sized model that
  // lacks a valid manifest and write one, so the first call after an install can take as long as a
  // full hash. The sourceUrl reported comes from downloadUrlLookup, so an environment override
  // shows here.
  fun status(): LocalAiStatusDto {
    val binary = resolvedBinaryPath()
    val model = resolvedModelPath()
    val binaryReady = Files.isRegularFile(binary) && Files.isExecutable(binary)
    val localBundled = binaryReady && isBundledRuntimePath(binary)
    val modelPresent = Files.isRegularFile(model) && Files.isReadable(model)
    // A failing size read yields 0 instead of failing the whole status call.
    val installedBytes = if (modelPresent) runCatching { Files.size(model) }.getOrDefault(0L) else 0L
    val manifest = if (modelPresent) readCachedOrFastVerifyManifest(model) else null
    // hashVerified needs both size and digest from the manifest to match. updateAvailable can only
    // become true through a cached manifest: a fresh hash with another digest makes the manifest
    // lookup return null.
    val hashVerified = manifest != null && manifest.bytes == expectedBytes && constantTimeHexEquals(manifest.sha256, expectedSha256)
    val updateAvailable = manifest != null && !constantTimeHexEquals(manifest.sha256, expectedSha256)
    val memory = evaluateMemoryCompatibility()
    // A verified install only needs the small reserve; otherwise the remaining download is checked
    // against free space.
    val disk = evaluateDiskSpace(model, modelAlreadyInstalled = modelPresent && hashVerified)
    val runtimeSnapshot = supervisor.telemetrySnapshot("personal-desktop", persist = false)
    // Serving counts as healthy only with both a live PID and a HEALTHY live status from the
    // supervisor.
    val servingHealthy = runtimeSnapshot.servingPid != null && runtimeSnapshot.liveHealthStatus == "HEALTHY"
    val defaultAssignment = assignments.applicationDefault()
    val provider = providers.provider("provider-colter-local-qwen")
    // Eligibility needs the provider record enabled and ONLINE, as well as a runnable binary and a
    // verified model, so files on disk alone never produce READY.
    val assignmentEligible = (provider?.enabled ?: false) && provider?.healthStatus == HealthStatus.ONLINE && binaryReady && modelPresent && hashVerified
    val dto = downloadSnapshot
    // Precedence: an in-flight job state wins, then READY or UPDATE_AVAILABLE, then a FAILED
    // snapshot as ERROR, then SETUP_REQUIRED if hardware and binary allow setup. For example, a
    // verified model whose provider is still UNAVAILABLE, with an IDLE snapshot on a compatible
    // machine, reports SETUP_REQUIRED.
    val overall = when {
      dto.state in setOf("DOWNLOADING", "VERIFYING", "STARTING_RUNTIME") -> dto.state
      assignmentEligible -> if (updateAvailable) "UPDATE_AVAILABLE" else "READY"
      dto.state == "FAILED" -> "ERROR"
      memory.compatible && binaryReady -> "SETUP_REQUIRED"
      else -> "ERROR"
    }
    // The detail text has its own order: a healthy serving process is reported first, even if the
    // file checks below would fail.
    val detail = when {
      servingHealthy -> "Bundled llama-server active on loopback (PID ${runtimeSnapshot.servingPid}, ${runtimeSnapshot.rssMemoryMb} MB RSS)."
      assignmentEligible -> "Verified local Qwen 2.5 1.5B weights ready for offline inference."
      !binaryReady -> "Local inference runtime binary is not available at $binary."
      !modelPresent -> "Local Qwen 2.5 1.5B model weights have not been downloaded yet."
      !hashVerified -> "Installed model file failed size or SHA-256 verification."
      else -> "Local Qwen model weights verified; awaiting activation."
    }
    return LocalAiStatusDto(
      state = overall,
      modelId = BASELINE_MODEL_ID,
      displayName = BASELINE_DISPLAY_NAME,
      modelVersion = BASELINE_MODEL_VERSION,
      quantization = BASELINE_QUANTIZATION,
      expectedBytes = expectedBytes,
      expectedSha256 = expectedSha256,
      sourceUrl = downloadUrlLookup(),
      runtimeAvailable = binaryReady,
      runtimeBundled = localBundled,
      runtimeBinaryPath = binary.toString(),
      modelPath = model.toString(),
      modelPresent = modelPresent,
      installedBytes = installedBytes,
      checksumVerified = hashVerified,
      installedSha256 = manifest?.sha256,
      updateAvailable = updateAvailable,
      diskSpace = disk,
      memory = memory,
      download = dto,
      runtimeHealth = LocalAiRuntimeHealthDto(
        processRunning = servingHealthy,
        healthy = servingHealthy || assignmentEligible,
        servingPid = runtimeSnapshot.servingPid,
        rssMemoryMb = runtimeSnapshot.rssMemoryMb,
        offlineReady = assignmentEligible,
        activeDefaultModelId = defaultAssignment,
        detail = detail,
      ),
    )
  }

  // Holding stateLock means two concurrent calls cannot both launch a job, and a running job makes
  // this return the current status unchanged. Checks run in the order binary, hardware, existing
  // model, disk; each failing check records a FAILED snapshot before throwing, so status() shows
  // the reason.
  fun startSetup(forceRedownload: Boolean = false): LocalAiStatusDto = synchronized(stateLock) {
    if (activeJob?.isActive == true) return status()
    val binary = resolvedBinaryPath()
    if (!Files.isRegularFile(binary) || !Files.isExecutable(binary)) {
      val msg = "Bundled local AI runtime is missing or not executable at $binary."
      recordFailure("LOCAL_RUNTIME_MISSING", msg)
      throw LocalAiOperationException(HttpURLConnection.HTTP_PRECON_FAILED, "LOCAL_RUNTIME_MISSING", msg)
    }
    val memory = evaluateMemoryCompatibility()
    if (!memory.compatible) {
      // UNSUPPORTED_ARCHITECTURE maps to its own code; any other incompatibility (BELOW_MINIMUM)
      // becomes INSUFFICIENT_MEMORY.
      val code = if (memory.memoryTier == "UNSUPPORTED_ARCHITECTURE") "UNSUPPORTED_HARDWARE_ARCHITECTURE" else "INSUFFICIENT_MEMORY"
      val msg = memory.advisory ?: "This Mac does not meet the minimum hardware requirements for local AI."
      recordFailure(code, msg)
      throw LocalAiOperationException(HttpURLConnection.HTTP_PRECON_FAILED, code, msg)
    }
    val model = resolvedModelPath()
    // Fast path: a model of exactly expectedBytes is hashed in place, on the calling thread while
    // holding the lock, and activated without network access if header and digest match. A failed
    // size read gives -1, which never matches, and a mismatch falls through to a fresh download.
    if (!forceRedownload && Files.isRegularFile(model)) {
      val existingSize = runCatching { Files.size(model) }.getOrDefault(-1L)
      if (existingSize == expectedBytes) {
        val (magicOk, calculated) = computeFileSha256AndVerifyGguf(model)
        if (magicOk && constantTimeHexEquals(calculated, expectedSha256)) {
          writeInstalledManifest(model, existingSize, calculated)
          activateVerifiedLocalModel(binary, model)
          downloadSnapshot = LocalAiDownloadProgressDto("COMPLETED", expectedBytes, expectedBytes, 100.0, 0L, clockMillis(), clockMillis(), null, null)
          return status()
        }
      }
    }
    // Disk is checked only after the fast path, so a verified existing model never fails for lack
    // of space; a partial file lowers the requirement.
    val disk = evaluateDiskSpace(model, modelAlreadyInstalled = false)
    if (!disk.sufficient) {
      // Bytes are shown as decimal GB with two places, e.g. 1,234,567,890 usable bytes prints
      // "1.23".
      val ga = "%.2f".format(Locale.US, disk.usableBytes / 1_000_000_000.0)
      val need = "%.2f".format(Locale.US, disk.requiredFreeBytes / 1_000_000_000.0)
      val msg = "Insufficient free disk space: $ga GB available, at least $need GB required."
      recordFailure("INSUFFICIENT_DISK_SPACE", msg)
      // 507 is HTTP Insufficient Storage, for which HttpURLConnection has no constant.
      throw LocalAiOperationException(507, "INSUFFICIENT_DISK_SPACE", msg)
    }
    // Reset before launch so a cancellation from an earlier run does not stop the new job at once.
    cancelRequested = false
    val now = clockMillis()
    // Clamped to [0, expectedBytes] only for the initial progress figure; the background task
    // re-reads the part file and deletes it if it is too large.
    val resume = if (!forceRedownload && Files.isRegularFile(partFilePath(model))) {
      runCatching { Files.size(partFilePath(model)) }.getOrDefault(0L).coerceIn(0L, expectedBytes)
    } else 0L
    // One decimal place: 558,660,368 of 1,117,320,736 bytes gives round(500.0) / 10 = 50.0. The
    // value is capped at 99.9 so that 100 appears only after verification.
    val percent = if (expectedBytes > 0) (Math.round((resume * 1000.0 / expectedBytes)) / 10.0) else 0.0
    downloadSnapshot = LocalAiDownloadProgressDto("DOWNLOADING", resume, expectedBytes, percent.coerceIn(0.0, 99.9), 0L, now, now, null, null)
    // runInterruptible runs the blocking work so that cancelling the job interrupts the worker
    // thread, whose loops check isInterrupted.
    activeJob = scope.launch { runInterruptible { runDownloadVerifyAndActivate(binary, model, forceRedownload, now) } }
    status()
  }

  // Sets the flag, cancels the job, then deletes the part file, so a later setup starts from zero.
  // The download loop re-checks the flag under stateLock before each progress write, so the
  // CANCELLED snapshot written here stays.
  fun cancelSetup(): LocalAiStatusDto = synchronized(stateLock) {
    cancelRequested = true
    activeJob?.cancel()
    activeJob = null
    val model = resolvedModelPath()
    runCatching { Files.deleteIfExists(partFilePath(model)) }
    downloadSnapshot = LocalAiDownloadProgressDto("CANCELLED", 0L, expectedBytes, 0.0, 0L, null, clockMillis(), null, null)
    status()
  }

  // Re-hashes the whole file instead of trusting the manifest, then rewrites the manifest and
  // activates.
  fun verifyAndActivate(): LocalAiStatusDto {
    val binary = resolvedBinaryPath()
    if (!Files.isRegularFile(binary) || !Files.isExecutable(binary)) {
      throw LocalAiOperationException(HttpURLConnection.HTTP_PRECON_FAILED, "LOCAL_RUNTIME_MISSING", "Bundled local AI runtime is missing or not executable at $binary.")
    }
    val model = resolvedModelPath()
    if (!Files.isRegularFile(model)) throw LocalAiOperationException(HttpURLConnection.HTTP_CONFLICT, "MODEL_NOT_INSTALLED", "Local Qwen 2.5 1.5B model weights are not installed at $model.")
    val size = Files.size(model)
    val (magicOk, calculated) = computeFileSha256AndVerifyGguf(model)
    // A wrong size, a wrong header or a wrong digest each give 422 and leave the file in place;
    // the message includes both expected and computed values.
    if (size != expectedBytes || !magicOk || !constantTimeHexEquals(calculated, expectedSha256)) {
      val msg = "Model integrity verification failed (expected $expectedBytes bytes / SHA-256 $expectedSha256, got $size bytes / SHA-256 $calculated)."
      recordFailure("MODEL_CHECKSUM_MISMATCH", msg)
      throw LocalAiOperationException(422, "MODEL_CHECKSUM_MISMATCH", msg)
    }
    writeInstalledManifest(model, size, calculated)
    activateVerifiedLocalModel(binary, model)
    // Keeps the start time of a previous run when one exists, so the completed snapshot spans the
    // whole setup.
    downloadSnapshot = LocalAiDownloadProgressDto("COMPLETED", size, expectedBytes, 100.0, 0L, downloadSnapshot.startedAtMillis ?: clockMillis(), clockMillis(), null, null)
    return status()
  }

  fun restartRuntime(): LocalAiStatusDto {
    val binary = resolvedBinaryPath()
    val model = resolvedModelPath()
    if (!Files.isRegularFile(binary) || !Files.isExecutable(binary)) {
      throw LocalAiOperationException(HttpURLConnection.HTTP_PRECON_FAILED, "LOCAL_RUNTIME_MISSING", "Bundled local AI runtime is missing or not executable at $binary.")
    }
    // Accepts a cached manifest whose size and mtime still match, so restarting does not re-hash,
    // but the manifest digest must still equal the pinned one.
    val manifest = readCachedOrFastVerifyManifest(model)
      ?: throw LocalAiOperationException(HttpURLConnection.HTTP_CONFLICT, "MODEL_NOT_VERIFIED", "Verified Qwen 2.5 1.5B model weights are required before restarting the runtime.")
    if (!constantTimeHexEquals(manifest.sha256, expectedSha256)) {
      throw LocalAiOperationException(422, "MODEL_CHECKSUM_MISMATCH", "Installed model SHA-256 does not match the pinned release digest.")
    }
    // The spec is rebuilt from current RAM, so parallel slots and context size follow the machine
    // on every restart.
    val spec = buildDesktopRuntimeSpec(binary, model)
    try {
      supervisor.recoverOrRestartTenantProcess("personal-desktop", spec)
    } catch (failure: EnterpriseRuntimeExecutionException) {
      recordFailure(failure.code, failure.message)
      throw LocalAiOperationException(failure.status, failure.code, failure.message)
    }
    upsertOnlineLocalQwenInRepository(contextCapacity = spec.maxContextTokens)
    return status()
  }

  // Order: stop the job, terminate the runtime process, delete model, part and manifest, then
  // downgrade the repository records, so the process is gone before its weights are deleted.
  fun removeModel(): LocalAiStatusDto = synchronized(stateLock) {
    cancelRequested = true
    activeJob?.cancel(); activeJob = null
    supervisor.terminateAndRemoveTenantProcess("personal-desktop", wipeEnclaveSeed = true)
    val model = resolvedModelPath()
    // Deletion failures are ignored; a file left behind shows up in the next status().
    runCatching { Files.deleteIfExists(model) }
    runCatching { Files.deleteIfExists(partFilePath(model)) }
    runCatching { Files.deleteIfExists(manifestFilePath(model)) }
    val now = Clock.System.now()
    // The default assignment is cleared only if it points to this local model, leaving any other
    // default untouched.
    if (assignments.applicationDefault() == "model-colter-local-qwen") {
      assignments.clearApplicationDefault("local-ai-remove-${UUID.randomUUID()}")
      broadcaster?.broadcast(EventEnvelope(EventType.AGENT_MODEL_ASSIGNMENT_CHANGED, now, EventPayload.AgentModelAssignmentChanged("app", "APPLICATION_DEFAULT", null)))
    }
    val provider = providers.provider("provider-colter-local-qwen")
    // Records are rewritten only if the provider exists. The provider upsert passes false where
    // activation passes true, and the model entry gets UNAVAILABLE health, a 4096 context and the
    // removal reason.
    if (provider != null) {
      providers.upsertProvider("provider-colter-local-qwen", ProviderType.ON_DEVICE, "Acme Local Qwen", "local://llama-server", ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, false, null, BASELINE_MODEL_ID)
      providers.updateHealth("provider-colter-local-qwen", HealthStatus.UNAVAILABLE, "Local Qwen model weights removed from disk", now.toString())
      providers.upsertModel(ModelUpsert("model-colter-local-qwen", "provider-colter-local-qwen", ProviderType.ON_DEVICE, "Acme Local Qwen", BASELINE_MODEL_ID, "Acme Local Qwen ($BASELINE_DISPLAY_NAME)", ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, true, true, false, true, false, true, 4096, 200L, null, false, false, HealthStatus.UNAVAILABLE, now, "Model weights removed from disk"))
    }
    downloadSnapshot = LocalAiDownloadProgressDto("IDLE", 0L, expectedBytes, 0.0, 0L, null, clockMillis(), null, null)
    status()
  }

  // Verification runs on the .part file, and only a fully verified file is moved to the model
  // path. Size, header and digest failures delete the part file, while network exceptions leave it
  // in place for a later resume; each failure records FAILED unless the run was cancelled.
  private fun runDownloadVerifyAndActivate(binary: Path, model: Path, forceRedownload: Boolean, startedAtMillis: Long) {
    val part = partFilePath(model)
    try {
      model.parent?.let { Files.createDirectories(it) }
      if (forceRedownload) Files.deleteIfExists(part)
      // A part file larger than expected cannot be a prefix of the artifact, so it is discarded.
      // An exactly complete part skips the network and goes straight to verification.
      var resumeBytes = if (Files.isRegularFile(part)) Files.size(part).coerceAtLeast(0L) else 0L
      if (resumeBytes > expectedBytes) { Files.deleteIfExists(part); resumeBytes = 0L }
      if (resumeBytes < expectedBytes) downloadToPartFile(downloadUrlLookup(), part, resumeBytes, startedAtMillis)
      // On cancellation this returns quietly, leaving the CANCELLED snapshot written by
      // cancelSetup.
      if (cancelRequested || Thread.currentThread().isInterrupted) return
      downloadSnapshot = downloadSnapshot.copy(state = "VERIFYING", downloadedBytes = expectedBytes, totalBytes = expectedBytes, progressPercent = 99.9, speedBytesPerSec = 0L, updatedAtMillis = clockMillis())
      val size = if (Files.isRegularFile(part)) Files.size(part) else -1L
      // Size is checked before hashing, so a stream that ended early fails without reading the
      // whole file.
      if (size != expectedBytes) { Files.deleteIfExists(part); recordFailure("MODEL_INCOMPLETE_DOWNLOAD", "Downloaded model size ($size bytes) did not match expected $expectedBytes bytes."); return }
      val (magicOk, calculated) = computeFileSha256AndVerifyGguf(part)
      if (!magicOk) { Files.deleteIfExists(part); recordFailure("MODEL_INVALID_FORMAT", "Downloaded model file is not a valid GGUF binary header; deleted unverified file."); return }
      if (!constantTimeHexEquals(calculated, expectedSha256)) { Files.deleteIfExists(part); recordFailure("MODEL_CHECKSUM_MISMATCH", "SHA-256 checksum mismatch (expected $expectedSha256, got $calculated); deleted unverified file."); return }
      // An atomic move where the file system supports it keeps readers from seeing a half-moved
      // model; otherwise a plain replacing move is used.
      try { Files.move(part, model, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
      catch (_: AtomicMoveNotSupportedException) { Files.move(part, model, StandardCopyOption.REPLACE_EXISTING) }
      writeInstalledManifest(model, size, calculated)
      // STARTING_RUNTIME stays visible to status() while the supervisor starts the process.
      downloadSnapshot = downloadSnapshot.copy(state = "STARTING_RUNTIME", downloadedBytes = size, totalBytes = expectedBytes, progressPercent = 100.0, speedBytesPerSec = 0L, updatedAtMillis = clockMillis())
      activateVerifiedLocalModel(binary, model)
      downloadSnapshot = LocalAiDownloadProgressDto("COMPLETED", size, expectedBytes, 100.0, 0L, startedAtMillis, clockMillis(), null, null)
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failure: LocalAiOperationException) {
      recordFailure(failure.code, failure.message)
    } catch (failure: EnterpriseRuntimeExecutionException) {
      recordFailure(failure.code, failure.message)
    } catch (failure: Exception) {
      if (!cancelRequested && !Thread.currentThread().isInterrupted) {
        recordFailure("MODEL_DOWNLOAD_FAILED", "Local AI setup failed: ${failure.message ?: failure.javaClass.simpleName}")
      }
    }
  }

  // Streams the artifact into the part file. It appends from resumeBytes when the server honours
  // the Range header with 206, and rewrites from zero on a 200.
  private fun downloadToPartFile(initialUrl: String, part: Path, resumeBytes: Long, startedAtMillis: Long) {
    var url = initialUrl
    var redirects = 0
    // Redirects are followed manually so every hop is checked against the allowlist.
    while (redirects <= 5) {
      val source = validateApprovedDownloadUri(url)
      val connection = (source.toURL().openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        requestMethod = "GET"
        // connectTimeout bounds connecting; readTimeout bounds each blocking read, not the whole
        // transfer.
        connectTimeout = 15_000
        readTimeout = 30_000
        setRequestProperty("User-Agent", "AcmeDesktop/1.0")
        // The Range header is sent on every hop, including requests to redirect targets.
        if (resumeBytes > 0L) setRequestProperty("Range", "bytes=$resumeBytes-")
      }
      try {
        val code = connection.responseCode
        if (code in setOf(301, 302, 303, 307, 308)) {
          // Location may be relative; it is resolved against the current URI and validated again
          // at the top of the loop.
          url = connection.getHeaderField("Location")?.trim()?.takeIf { it.isNotEmpty() }?.let { source.resolve(it).toString() }
            ?: throw LocalAiOperationException(HttpURLConnection.HTTP_BAD_GATEWAY, "DOWNLOAD_REDIRECT_INVALID", "Model host returned redirect without Location.")
          redirects++; continue
        }
        if (code !in setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL))
          throw LocalAiOperationException(HttpURLConnection.HTTP_BAD_GATEWAY, "MODEL_DOWNLOAD_HTTP_$code", "Model artifact host returned HTTP $code.")
        // Appends only on 206 with a resume offset. A 200 on a resume request means the server
        // ignored Range, so the file is truncated and total counts from zero.
        val appending = code == HttpURLConnection.HTTP_PARTIAL && resumeBytes > 0L
        var total = if (appending) resumeBytes else 0L
        val options = if (appending) arrayOf(StandardOpenOption.CREATE, StandardOpenOption.APPEND) else arrayOf(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        val throughputStart = clockMillis()
        var throughputBytes = 0L
        connection.inputStream.use { input ->
          Files.newOutputStream(part, *options).use { output ->
            val buf = ByteArray(64 * 1024)
            while (true) {
              if (cancelRequested || Thread.currentThread().isInterrupted) throw CancellationException("Model download cancelled")
              val read = input.read(buf); if (read <= 0) break
              // Abort streams that grow more than 1 MiB past the expected size.
              if (total + read > expectedBytes + 1_048_576L) {
                // With the default size the ceiling is 1,117,320,736 + 1,048,576 = 1,118,369,312
                // bytes; crossing it deletes the part file so no later resume builds on oversized
                // data.
                Files.deleteIfExists(part)
                throw LocalAiOperationException(422, "MODEL_SIZE_EXCEEDED", "Model stream exceeded expected byte ceiling ($expectedBytes bytes).")
              }
              output.write(buf, 0, read); total += read; throughputBytes += read
              val now = clockMillis()
              // Speed counts only this connection's bytes over its elapsed time, with elapsed
              // clamped to at least 1 ms to avoid dividing by zero; 6,553,600 bytes after 2,500 ms
              // gives 2,621,440 B/s.
              val sec = ((now - throughputStart).coerceAtLeast(1L)) / 1000.0
              synchronized(stateLock) {
                // Re-checked inside the lock, so a cancelSetup that already wrote CANCELLED is
                // never overwritten by this progress update.
                if (cancelRequested || Thread.currentThread().isInterrupted) throw CancellationException("Model download cancelled")
                downloadSnapshot = LocalAiDownloadProgressDto("DOWNLOADING", total, expectedBytes,
                  (if (expectedBytes > 0) (Math.round(total * 1000.0 / expectedBytes) / 10.0) else 0.0).coerceIn(0.0, 99.9),
                  (throughputBytes / sec).toLong().coerceAtLeast(0L), startedAtMillis, now, null, null)
              }
            }
            output.flush()
          }
        }
        // Returns after one complete body; the finally block disconnects on every path, including
        // redirect hops and failures.
        return
      } finally { connection.disconnect() }
    }
    throw LocalAiOperationException(HttpURLConnection.HTTP_BAD_GATEWAY, "DOWNLOAD_TOO_MANY_REDIRECTS", "Model download exceeded maximum redirect hops.")
  }

  // Accepts only HTTPS URLs on allowlisted hosts that resolve to public addresses.
  private fun validateApprovedDownloadUri(rawUrl: String): URI {
    val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: throw LocalAiOperationException(400, "INVALID_MODEL_SOURCE_URL", "Invalid model download URL.")
    // Square brackets are trimmed so IPv6 literal hosts compare and resolve as bare addresses.
    val scheme = uri.scheme?.lowercase().orEmpty(); val host = uri.host?.lowercase()?.trim('[',']').orEmpty()
    if (host.isEmpty()) throw LocalAiOperationException(400, "INVALID_MODEL_SOURCE_URL", "Model download URL is missing host.")
    // Loopback HTTP passes only with the test flag, and it skips both the allowlist and the DNS
    // check.
    if (allowLoopbackHttpForTests && scheme == "http" && (host == "127.0.0.1" || host == "localhost")) return uri
    if (scheme != "https") throw LocalAiOperationException(403, "UNTRUSTED_MODEL_SOURCE", "Model downloads must use HTTPS.")
    // Suffix checks include the leading dot, so a host such as "xhuggingface.co" does not match
    // while "cdn.huggingface.co" does.
    val approved = host == "huggingface.co" || host.endsWith(".huggingface.co") || host.endsWith(".hf.co") || host == "acme.example" || host.endsWith(".acme.example")
    if (!approved) throw LocalAiOperationException(403, "UNTRUSTED_MODEL_SOURCE", "Model host '$host' is not in the approved ACME/Hugging Face artifact allowlist.")
    // A resolution failure yields an empty array, which is rejected. The host is also refused if
    // any resolved address is loopback, wildcard, link-local, site-local or multicast.
    val addresses = runCatching { InetAddress.getAllByName(host) }.getOrDefault(emptyArray<InetAddress>())
    if (addresses.isEmpty() || addresses.any { it.isLoopbackAddress || it.isAnyLocalAddress || it.isLinkLocalAddress || it.isSiteLocalAddress || it.isMulticastAddress })
      throw LocalAiOperationException(403, "UNTRUSTED_MODEL_SOURCE", "Model host '$host' resolved to a disallowed network address.")
    return uri
  }

  private fun buildDesktopRuntimeSpec(binary: Path, model: Path): EnterpriseQwenRuntimeConfigSpec {
    val ram = physicalMemoryBytesLookup()
    // Machines with about 10 GB of RAM or less get the smaller runtime configuration.
    val constrained = ram in 1L until 10_000_000_001L
    // Examples: 8 GiB (8,589,934,592 bytes) is constrained and gets 1 slot and a 4096 context; 16
    // GiB gets 2 slots and 8192. An unknown RAM of 0 falls outside the range and gets the larger
    // configuration.
    return EnterpriseQwenRuntimeConfigSpec("personal-desktop", BASELINE_MODEL_ID, BASELINE_MODEL_VERSION, parallelSlots = if (constrained) 1 else 2, maxResponseTokens = 32, maxContextTokens = if (constrained) 4096 else 8192, modelCapacityTokens = 2048, binaryPath = binary.toString(), launchModelPath = model.toString())
  }

  // The process is started or confirmed before any repository write, so a supervisor exception
  // leaves the records unchanged.
  private fun activateVerifiedLocalModel(binary: Path, model: Path) {
    val spec = buildDesktopRuntimeSpec(binary, model)
    supervisor.ensureEnterpriseProcess("personal-desktop", spec)
    upsertOnlineLocalQwenInRepository(spec.maxContextTokens)
  }

  private fun upsertOnlineLocalQwenInRepository(contextCapacity: Int) {
    val now = Clock.System.now()
    // Provider and model are written first, so the listModels lookup below already sees the local
    // model as online.
    providers.upsertProvider("provider-colter-local-qwen", ProviderType.ON_DEVICE, "Acme Local Qwen", "local://llama-server", ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, true, null, BASELINE_MODEL_ID)
    providers.updateHealth("provider-colter-local-qwen", HealthStatus.ONLINE, "Verified $BASELINE_DISPLAY_NAME local Metal runtime ready", now.toString())
    providers.upsertModel(ModelUpsert(id = "model-colter-local-qwen", providerId = "provider-colter-local-qwen", providerType = ProviderType.ON_DEVICE, providerDisplayName = "Acme Local Qwen", deploymentName = BASELINE_MODEL_ID, displayName = "Acme Local Qwen ($BASELINE_DISPLAY_NAME)", executionLocation = ExecutionLocation.LOCAL, privacyClassification = PrivacyClassification.LOCAL_ONLY, enabledByAdmin = true, chatCapable = true, embeddingCapable = true, streamingSupported = false, toolCallingSupported = true, structuredOutputSupported = true, defaultContextWindow = contextCapacity, estimatedLatencyMs = null, costMetadata = "responseCentsPer1000Tokens=150", codingSuitable = false, available = true, healthStatus = HealthStatus.ONLINE, healthCheckedAtIso = now, unavailableReason = null))
    val existing = assignments.applicationDefault()
    // Only take over the application default when the current one is missing or not online.
    val existingOnline = existing != null && providers.listModels().any { it.id == existing && it.enabled && it.available && it.healthStatus == HealthStatus.ONLINE }
    // If the current default is already the local model, it is online after the upsert above, so
    // nothing is reassigned or broadcast.
    if (!existingOnline) {
      assignments.set("local-ai-default-${UUID.randomUUID()}", ModelAssignmentLevel.APPLICATION_DEFAULT, "model-colter-local-qwen", null, null)
      broadcaster?.broadcast(EventEnvelope(EventType.AGENT_MODEL_ASSIGNMENT_CHANGED, now, EventPayload.AgentModelAssignmentChanged("app", "APPLICATION_DEFAULT", "model-colter-local-qwen")))
    }
    // The configured event is broadcast on every activation, even when the existing default was
    // kept.
    broadcaster?.broadcast(EventEnvelope(EventType.PROVIDER_CONFIGURED, now, EventPayload.ProviderConfigured("provider-colter-local-qwen", ProviderType.ON_DEVICE.name, "Acme Local Qwen")))
  }

  // Keeps bytes and start time from the current snapshot, so the failure still shows how far the
  // run got.
  private fun recordFailure(code: String, message: String?) {
    downloadSnapshot = downloadSnapshot.copy(state = "FAILED", speedBytesPerSec = 0L, updatedAtMillis = clockMillis(), errorCode = code, errorMessage = message)
  }

  private fun resolvedBinaryPath(): Path = Path.of(binaryPathLookup()).toAbsolutePath().normalize()
  private fun resolvedModelPath(): Path = Path.of(modelPathLookup()).toAbsolutePath().normalize()
  // For "/x/m.gguf" these give "/x/m.gguf.part" and "/x/m.gguf.manifest.json".
  private fun partFilePath(model: Path): Path = model.resolveSibling("${model.fileName}.part")
  private fun manifestFilePath(model: Path): Path = model.resolveSibling("${model.fileName}.manifest.json")

  // Trusts the sidecar manifest while size and mtime still match; otherwise re-hashes a file of the expected size.
  private fun readCachedOrFastVerifyManifest(model: Path): LocalAiInstalledManifest? {
    if (!Files.isRegularFile(model) || !Files.isReadable(model)) return null
    val size = runCatching { Files.size(model) }.getOrDefault(-1L)
    // Files of four bytes or fewer cannot hold the header plus data and are treated as not
    // installed.
    if (size <= 4L) return null
    val mtime = runCatching { Files.getLastModifiedTime(model).toMillis() }.getOrDefault(-1L)
    val cached = runCatching { val mf = manifestFilePath(model); if (Files.isRegularFile(mf)) manifestJson.decodeFromString(LocalAiInstalledManifest.serializer(), Files.readString(mf, StandardCharsets.UTF_8)) else null }.getOrNull()
    // A cached manifest is returned without comparing its digest to the pinned one; callers do
    // that comparison themselves.
    if (cached != null && cached.bytes == size && cached.fileLastModifiedMillis == mtime) return cached
    // Without a usable cache, only a file of exactly the expected size is hashed; other sizes
    // return null without reading.
    if (size != expectedBytes) return null
    // A read failure while hashing returns null instead of propagating.
    val (magicOk, hash) = runCatching { computeFileSha256AndVerifyGguf(model) }.getOrNull() ?: return null
    if (!magicOk || !constantTimeHexEquals(hash, expectedSha256)) return null
    return writeInstalledManifest(model, size, hash)
  }

  private fun writeInstalledManifest(model: Path, bytes: Long, sha256: String): LocalAiInstalledManifest {
    // The mtime is taken from the file as it now sits at the model path, so later cache checks
    // compare against it; the clock is used if it cannot be read.
    val mtime = runCatching { Files.getLastModifiedTime(model).toMillis() }.getOrDefault(clockMillis())
    val manifest = LocalAiInstalledManifest(modelId = BASELINE_MODEL_ID, displayName = BASELINE_DISPLAY_NAME, modelVersion = BASELINE_MODEL_VERSION, quantization = BASELINE_QUANTIZATION, bytes = bytes, sha256 = sha256.lowercase(), fileLastModifiedMillis = mtime, verifiedAtMillis = clockMillis(), sourceUrl = downloadUrlLookup())
    // Write failures are swallowed: the manifest is still returned, and the next status() falls
    // back to re-hashing.
    runCatching { model.parent?.let { Files.createDirectories(it) }; Files.writeString(manifestFilePath(model), manifestJson.encodeToString(LocalAiInstalledManifest.serializer(), manifest), StandardCharsets.UTF_8) }
    return manifest
  }

  // Trims and lowercases both sides, then MessageDigest.isEqual compares the bytes without
  // stopping at the first difference; strings of different length compare unequal.
  private fun constantTimeHexEquals(a: String, b: String): Boolean = MessageDigest.isEqual(a.trim().lowercase().toByteArray(StandardCharsets.UTF_8), b.trim().lowercase().toByteArray(StandardCharsets.UTF_8))

  // Counts as bundled when the path lies in a macOS app bundle's Resources/LocalRuntime folder, or
  // when a runtime manifest exists two levels up; for /opt/rt/bin/server that is
  // /opt/rt/local-runtime-manifest.json.
  private fun isBundledRuntimePath(binary: Path): Boolean {
    val norm = binary.toString().replace('\\', '/')
    if (norm.contains(".app/Contents/Resources/LocalRuntime/")) return true
    return binary.parent?.parent?.resolve("local-runtime-manifest.json")?.let(Files::isRegularFile) == true
  }

  private fun evaluateMemoryCompatibility(): LocalAiMemoryCompatibilityDto {
    val architecture = architectureLookup()
    // The operating system comes straight from os.name rather than from an injected lookup.
    val osName = System.getProperty("os.name").orEmpty().lowercase()
    val mac = osName.contains("mac") || osName.contains("darwin")
    val appleSilicon = architecture == "aarch64" || architecture == "arm64"
    // Non-Mac machines pass, and Macs pass when the flag is off; with the flag on, a Mac must
    // report aarch64 or arm64.
    val macCompatible = !mac || !requireAppleSiliconOnMac || appleSilicon
    val ramBytes = physicalMemoryBytesLookup()
    // Rounded to whole GiB: 8,589,934,592 bytes gives 8 and 7,500,000,000 gives 6.98, rounded to
    // 7. The result is at least 1 when RAM is known and 0 when it is not.
    val ramGb = if (ramBytes > 0L) Math.round((ramBytes.toDouble()) / 1_073_741_824.0).toInt().coerceAtLeast(1) else 0
    // Unknown RAM (zero or negative) is treated as compatible rather than blocking setup.
    val ramCompatible = ramBytes <= 0L || ramBytes >= minimumSupportedRamBytes
    val compatible = macCompatible && ramCompatible
    val tier = when {
      !macCompatible -> "UNSUPPORTED_ARCHITECTURE"
      !ramCompatible -> "BELOW_MINIMUM"
      // 16 GiB (about 17.18e9 bytes) clears 15e9 and is recommended; 8 GiB lands in 8GB_MINIMUM.
      ramBytes >= RECOMMENDED_RAM_BYTES -> "16GB_RECOMMENDED"
      else -> "8GB_MINIMUM"
    }
    val advisory = when {
      !macCompatible -> "ACME Local AI requires an Apple Silicon Mac (M1 or newer)."
      !ramCompatible -> "ACME Local AI requires at least 8 GB of unified memory ($ramGb GB detected)."
      tier == "8GB_MINIMUM" -> "8 GB unified memory supported with compact 4,096-token context window. Close memory-heavy apps for best sustained speed; 16 GB unified memory is recommended."
      else -> null
    }
    // The 8 and 16 are fixed minimum and recommended GB figures for display, independent of the
    // byte thresholds used above.
    return LocalAiMemoryCompatibilityDto(architecture.ifEmpty { "unknown" }, appleSilicon, ramBytes, ramGb, 8, 16, tier, compatible, advisory)
  }

  private fun evaluateDiskSpace(model: Path, modelAlreadyInstalled: Boolean): LocalAiDiskSpaceDto {
    val usable = usableDiskBytesLookup(model); val total = totalDiskBytesLookup(model)
    val resumingPartial = runCatching { val part = partFilePath(model); if (Files.isRegularFile(part)) Files.size(part) else 0L }.getOrDefault(0L)
    // With defaults, 1,000,000,000 bytes already in the part file lowers the need to
    // 1,500,000,000; the 512,000,000 floor applies once the part exceeds 1,988,000,000. The DTO
    // still reports the full requiredFreeDiskBytes.
    val requiredForPendingDownload =
      if (modelAlreadyInstalled) 256_000_000L
      else (requiredFreeDiskBytes - resumingPartial).coerceAtLeast(512_000_000L)
    return LocalAiDiskSpaceDto(usable, total, requiredFreeDiskBytes, usable >= requiredForPendingDownload)
  }

  companion object {
    const val BASELINE_MODEL_ID = "qwen2.5-1.5b-instruct-q4_k_m"
    const val BASELINE_DISPLAY_NAME = "Qwen 2.5 1.5B Instruct (Q4_K_M)"
    const val BASELINE_MODEL_VERSION = "91cad51170dc-q4_k_m"
    const val BASELINE_QUANTIZATION = "Q4_K_M"
    const val BASELINE_EXPECTED_BYTES = 1_117_320_736L
    const val BASELINE_EXPECTED_SHA256 = "6a1a2eb6d15622bf3c96857206351ba97e1af16c30d7a74ee38970e434e9407e"
    const val BASELINE_SOURCE_URL = "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/91cad51170dc346986eccefdc2dd33a9da36ead9/qwen2.5-1.5b-instruct-q4_k_m.gguf"
    const val MINIMUM_FREE_DISK_BYTES = 2_500_000_000L
    const val MINIMUM_SUPPORTED_RAM_BYTES = 7_500_000_000L
    const val RECOMMENDED_RAM_BYTES = 15_000_000_000L

    /**
     * A non-blank environment value replaces the pinned URL; it still has to pass host validation
     * at download time.
     */
    fun defaultModelDownloadUrl(): String = System.getenv("COLTER_QWEN_MODEL_DOWNLOAD_URL")?.trim()?.takeIf(String::isNotEmpty) ?: BASELINE_SOURCE_URL

    fun detectPhysicalMemoryBytes(): Long = EnterpriseQwenProcessSupervisor.detectPhysicalMemoryBytes()

    fun detectArchitecture(): String = System.getProperty("os.arch").orEmpty().trim().lowercase()

    private val GGUF_MAGIC = byteArrayOf('G'.code.toByte(), 'G'.code.toByte(), 'U'.code.toByte(), 'F'.code.toByte())

    /**
     * Walks up to the nearest existing path so free space can be queried before the model folder
     * exists; falls back to the working directory.
     */
    private fun existingAncestor(path: Path): Path {
      var current = path.toAbsolutePath().normalize()
      while (current != null && !Files.exists(current)) current = current.parent
      return current ?: Path.of(".").toAbsolutePath().normalize()
    }

    /**
     * Any error yields 0, which fails the disk sufficiency check.
     */
    fun detectUsableDiskBytes(path: Path): Long = runCatching { Files.getFileStore(existingAncestor(path)).usableSpace }.getOrDefault(0L)

    fun detectTotalDiskBytes(path: Path): Long = runCatching { Files.getFileStore(existingAncestor(path)).totalSpace }.getOrDefault(0L)

    /**
     * Hashes the whole file in one pass and captures the first four bytes even if they arrive over
     * several reads; a file shorter than four bytes gives a false header result.
     */
    internal fun computeFileSha256AndVerifyGguf(path: Path): Pair<Boolean, String> {
      val digest = MessageDigest.getInstance("SHA-256")
      val header = ByteArray(4); var headerLen = 0
      Files.newInputStream(path).use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
          val read = input.read(buf); if (read <= 0) break
          if (headerLen < 4) { val n = minOf(4 - headerLen, read); System.arraycopy(buf, 0, header, headerLen, n); headerLen += n }
          digest.update(buf, 0, read)
        }
      }
      val magicOk = headerLen == 4 && header.contentEquals(GGUF_MAGIC)
      val hex = digest.digest().joinToString("") { "%02x".format(it) }
      return magicOk to hex
    }
  }
}
