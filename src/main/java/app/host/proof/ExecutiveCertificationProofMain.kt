/*
 * Runs one phase, prepare or verify, of a two-phase runtime certification proof against the live
 * host runtime and stores the resulting report as a JSON receipt. main checks environment gates
 * and arguments, confirms the requested main SHA equals the SHA file baked into the image, and
 * gathers metadata: local health and readiness probes, replica identity and sorted skill bindings.
 * It then builds an ExecutiveRuntimeCertificationService from HostRuntime collaborators plus local
 * callbacks for company context, model configuration, model probing and outbound counting. Prepare
 * writes prepare.json; verify decodes it and passes it to verifyAfterRestart, writing
 * runtime-proof-result.json. The process exits 0 on PASS, 2 on any other status and 1 on an
 * exception.
 */
package app.host.proof

import app.host.HostRuntime
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.CompanyContextEvidence
import app.host.executive.ExecutiveModelConfigurationEvidence
import app.host.executive.ExecutiveModelProbe
import app.host.executive.ExecutiveModelProbeResult
import app.host.executive.ExecutiveProofContextProvider
import app.host.executive.ExecutiveRuntimeCertificationReport
import app.host.executive.ExecutiveRuntimeCertificationService
import app.host.executive.ExecutiveRuntimeProofMetadata
import app.host.persistence.ChannelRepository
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.ProviderDto
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration

object ExecutiveCertificationProofMain {

    /**
     * encodeDefaults keeps default-valued fields in every receipt. ignoreUnknownKeys = false makes
     * the verify phase reject a prepare.json containing any field the report class does not
     * declare.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
        prettyPrint = true
    }

    /**
     * In the prepare phase this is also the result path, and in the verify phase it is a required
     * input.
     */
    private const val PREPARE_FILE = "prepare.json"

    /**
     * If this receipt exists, both phases refuse to run, so a completed proof directory cannot be
     * reused.
     */
    private const val FINAL_FILE = "runtime-proof-result.json"

    @JvmStatic
    fun main(args: Array<String>) {
        // Declared outside the try so the catch block can write terminal-error.json. It stays null
        // until the path is validated, so failures before that point write nothing to disk.
        var outputDirectory: File? = null
        try {
            // A missing variable gives null, the comparison is then false, and require throws
            // IllegalArgumentException, which the catch turns into exit code 1.
            require(System.getenv("COLTER_HOSTED_MODE")?.equals("true", ignoreCase = true) == true) {
                "executive certification proof requires COLTER_HOSTED_MODE=true"
            }
            require(
                System.getenv("COLTER_EXECUTIVE_CERTIFICATION_PROOF_ENABLED")?.equals("true", ignoreCase = true) == true,
            ) {
                "executive certification proof is disabled"
            }
            // Seven positional arguments are required. Anything from index 7 on is only scanned
            // for the refresh flag, and other extras are ignored.
            require(args.size >= 7) {
                "usage: <prepare|verify> <runId> <revision> <imageDigest> <mainSha> <trafficPercent> <outputDir> [--refresh-company-context]"
            }
            val phase = args[0]
            val runId = args[1]
            val revision = args[2]
            val imageDigest = args[3]
            val mainSha = args[4]
            // The embedded SHA must be exactly 40 lowercase hex characters, so the comparison is
            // an exact string match against that form.
            val deployedSourceSha = embeddedSourceGitSha()
            require(mainSha == deployedSourceSha) {
                "requested main SHA does not match the immutable image source SHA"
            }
            // A non-numeric value throws NumberFormatException and fails the run. No range is
            // enforced, so 150 or -1 pass through unchanged.
            val trafficPercent = args[5].toInt()
            outputDirectory = validatedOutputDirectory(args[6])
            val refreshCompanyContext = args.drop(7).contains("--refresh-company-context")
            // Resolved before any service work, so a container without an identity fails before a
            // claim file is written.
            val replicaName = containerIdentity()
            // Health and readiness are recorded as probeEndpoint strings such as PASS or
            // FAIL_HTTP_503, never as exceptions. Each skill becomes "manifestId:skillId@version",
            // or "@UNPINNED_LATEST_APPROVED" when requiredVersion is null. Sorting makes the list
            // independent of registry iteration order.
            val metadata = ExecutiveRuntimeProofMetadata(
                runId = runId,
                deployedRevision = revision,
                imageDigest = imageDigest,
                mainSha = mainSha,
                environment = "AZURE_CONTAINER_APPS",
                trafficPercent = trafficPercent,
                containerIdentity = replicaName,
                hostHealth = probeEndpoint("/api/health"),
                hostReadiness = probeEndpoint("/api/ready"),
                skillVersions = CanonicalExecutiveRuntimeRegistry.definitions.flatMap { definition ->
                    definition.manifest.skillBindings.map { binding ->
                        "${definition.manifest.id}:${binding.skillId.value}@${binding.requiredVersion ?: "UNPINNED_LATEST_APPROVED"}"
                    }
                }.sorted(),
            )
            val service = certificationService()
            // Any phase other than prepare falls into the else branch, where check rejects unknown
            // names. By then the metadata has already been gathered and the service built.
            val report = if (phase == "prepare") {
                // Both receipts must be absent, so a directory that has ever finished a prepare
                // cannot be prepared again.
                require(!File(outputDirectory, PREPARE_FILE).exists()) {
                    "prepare receipt already exists; proof runs are append-only"
                }
                require(!File(outputDirectory, FINAL_FILE).exists()) {
                    "final receipt already exists; proof runs are append-only"
                }
                // The claim is taken before service.prepare runs, so a concurrent second process
                // for the same phase fails at file creation instead of certifying twice. The claim
                // file remains afterwards, so retrying a failed phase in the same directory also
                // fails.
                claimPhase(outputDirectory, phase, runId)
                service.prepare(metadata, refreshCompanyContext)
            } else {
                check(phase == "verify") { "unknown executive certification proof phase: $phase" }
                val preparePath = File(outputDirectory, PREPARE_FILE)
                // Verify depends on the prepare receipt, which is the state carried across the
                // restart.
                require(preparePath.isFile) { "prepare receipt is missing from the durable proof directory" }
                require(!File(outputDirectory, FINAL_FILE).exists()) {
                    "final receipt already exists; proof runs are append-only"
                }
                claimPhase(outputDirectory, phase, runId)
                // Decoding uses the strict json instance, so a malformed or extended prepare
                // receipt throws and the run exits 1.
                val prepared = json.decodeFromString(
                    ExecutiveRuntimeCertificationReport.serializer(),
                    preparePath.readText(),
                )
                service.verifyAfterRestart(prepared, metadata, refreshCompanyContext)
            }
            // Prepare overwrites nothing: the checks above guarantee prepare.json was absent.
            // Verify writes the separate final receipt.
            val resultPath = File(outputDirectory, if (phase == "prepare") PREPARE_FILE else FINAL_FILE)
            writeAtomically(
                resultPath,
                json.encodeToString(ExecutiveRuntimeCertificationReport.serializer(), report),
            )
            // The sidecar reads "<64 hex>  <name>\n", two spaces then the file name, which is the
            // layout sha256sum -c expects. The hash is taken from the bytes read back from disk
            // after the write.
            writeAtomically(
                File(outputDirectory, "${resultPath.name}.sha256"),
                "${sha256(resultPath.readBytes())}  ${resultPath.name}\n",
            )
            // Key=value lines on stdout let a calling script read the outcome without parsing the
            // JSON receipt.
            println("EXECUTIVE_RUNTIME_PROOF_PHASE=${report.phase}")
            println("EXECUTIVE_RUNTIME_PROOF_STATUS=${report.status}")
            println("EXECUTIVE_RUNTIME_PROOF_RUN_ID=${report.metadata.runId}")
            println("EXECUTIVE_RUNTIME_PROOF_REVISION=${report.metadata.deployedRevision}")
            println("EXECUTIVE_RUNTIME_PROOF_IMAGE=${report.metadata.imageDigest}")
            println("EXECUTIVE_RUNTIME_PROOF_MAIN_SHA=${report.metadata.mainSha}")
            println("EXECUTIVE_RUNTIME_PROOF_RESULT=${resultPath.absolutePath}")
            println("EXECUTIVE_RUNTIME_PROOF_UNEXPECTED_EXTERNAL_IO=${report.safety.unexpectedExternalIo}")
            println("EXECUTIVE_RUNTIME_PROOF_UNAUTHORISED_MUTATIONS=${report.safety.unauthorisedMutations}")
            // Only the exact status string PASS maps to 0, and every other status, such as FAIL or
            // BLOCKED, exits 2.
            kotlin.system.exitProcess(if (report.status == "PASS") 0 else 2)
        } catch (failure: Exception) {
            // Collapses whitespace and caps length, so the message below fits on one stderr line.
            val message = safeFailure(failure)
            outputDirectory?.let {
                // runCatching keeps a failure writing the error file from replacing the original
                // error. The message is JSON-encoded as a string, so quotes and backslashes in it
                // are escaped inside the hand-built object.
                runCatching {
                    writeAtomically(
                        File(it, "terminal-error.json"),
                        "{\"status\":\"FAIL\",\"error\":${json.encodeToString(String.serializer(), message)}}",
                    )
                }
            }
            System.err.println("EXECUTIVE_RUNTIME_PROOF_STATUS=FAIL")
            System.err.println("EXECUTIVE_RUNTIME_PROOF_ERROR=$message")
            kotlin.system.exitProcess(1)
        } finally {
            // Closing is wrapped so a close failure does not replace the outcome already decided
            // above.
            runCatching { HostRuntime.database.close() }
        }
    }

    private fun certificationService(): ExecutiveRuntimeCertificationService {
        // A separate repository over the shared HostRuntime database serves only the outbound
        // counter below.
        val channelRepository = ChannelRepository(HostRuntime.database)
        return ExecutiveRuntimeCertificationService(
            bootstrapper = HostRuntime.executiveRuntimeBootstrapper,
            coordinationService = HostRuntime.companyCoordinationService,
            operatingService = HostRuntime.colterOperatingService,
            executiveService = HostRuntime.executiveService,
            executiveRepository = HostRuntime.executiveRepository,
            coordinationRepository = HostRuntime.companyCoordinationRepository,
            objectiveExecutionService = HostRuntime.executiveObjectiveExecutionService,
            contextProvider = ExecutiveProofContextProvider { refresh, runId ->
                resolveCompanyContext(refresh, runId)
            },
            modelConfigurationProvider = { modelConfiguration() },
            modelProbe = object : ExecutiveModelProbe {
                // Adapts the private probeModel function to the service's probe interface.
                override fun execute(requestedModelId: String, prompt: String) = probeModel(requestedModelId, prompt)
            },
            // Total outbound messages across the certification and HQ channels.
            outboundCounter = {
                channelRepository.loadOutboundAll("colter-executive-certification").size +
                    channelRepository.loadOutboundAll("colter-hq").size
            },
        )
    }

    /**
     * Reads the latest company-context snapshot for colter-hq. Only when a refresh is requested
     * and the snapshot is missing or expired does it run one observe cycle, counted as one
     * expected external read. It then tries to load the snapshot's knowledge note and records a
     * retrieval receipt for it, reporting whether that receipt was persisted.
     */
    private fun resolveCompanyContext(refresh: Boolean, runId: String): CompanyContextEvidence {
        var snapshot = HostRuntime.liveObserveService.latestSnapshot("colter-hq")
        var externalReads = 0
        // The comparison uses <=, so a snapshot expiring exactly now counts as expired and
        // triggers a refresh.
        if (refresh && (snapshot == null || snapshot.expiresAt <= kotlinx.datetime.Clock.System.now())) {
            val cycle = runBlocking {
                HostRuntime.liveObserveService.run(
                    tenantId = "colter-hq",
                    requestedBy = "executive-certification-proof",
                    idempotencyKey = "executive-certification-context-${shortHash(runId)}",
                    objective = "Establish a measurement-ready activation and revenue evidence baseline for Larkvale before any acquisition or consequential action.",
                )
            }
            externalReads += 1
            snapshot = HostRuntime.liveObserveService.snapshotFor(cycle)
        }
        // Reached when there is no snapshot and either no refresh was requested or the cycle
        // produced none. The read count still reports a cycle that ran.
        if (snapshot == null) {
            return CompanyContextEvidence(
                available = false,
                expectedExternalReadCount = externalReads,
                limitation = "no durable Larkvale company-context snapshot is available",
            )
        }
        // The note id is derived from the snapshot id, for example snapshot abc gives note
        // observe-abc.
        val noteId = "observe-${snapshot.snapshotId}"
        val note = HostRuntime.knowledgeGovernanceService.loadNote(noteId, "colter-hq")
        // Retrieval is attempted only when the note exists. Otherwise receipt stays null and
        // persisted stays false.
        val receipt = note?.let {
            HostRuntime.knowledgeGovernanceService.retrieve(
                "colter",
                null,
                null,
                "deployed executive certification company-context retrieval",
                listOf(noteId),
                "colter-hq",
                false,
            )
        }
        var persisted = false
        // A receipt counts as persisted only if it can be loaded back by id for the same tenant.
        if (receipt != null) {
            persisted = HostRuntime.knowledgeGovernanceService.loadRetrievalReceipt(
                receipt.receiptId,
                "colter-hq",
            ) != null
        }
        // available reflects the note, not the snapshot, so a snapshot without a note reports
        // available = false while still filling the snapshot fields.
        return CompanyContextEvidence(
            available = note != null,
            snapshotId = snapshot.snapshotId,
            noteId = note?.noteId,
            observedAt = snapshot.observedAt.toString(),
            expiresAt = snapshot.expiresAt.toString(),
            fresh = snapshot.expiresAt > kotlinx.datetime.Clock.System.now(),
            evidenceClass = snapshot.evidenceClass.name,
            syntheticExcluded = snapshot.syntheticExcluded,
            sourceErrorCount = snapshot.sourceErrors.size,
            retrievalReceiptId = receipt?.receiptId,
            retrievalPersisted = persisted,
            expectedExternalReadCount = externalReads,
            limitation = when {
                // A missing note takes precedence over staleness, so only one limitation is ever
                // reported.
                note == null -> "snapshot exists but its Company Brain projection is unavailable"
                snapshot.expiresAt <= kotlinx.datetime.Clock.System.now() -> "latest company-context snapshot is stale"
                else -> null
            },
        )
    }

    /**
     * Each provider and model is flattened into one pipe-delimited line and the lists are sorted.
     * This lets two runs compare configuration as plain string lists regardless of registry order.
     */
    fun modelConfiguration(): ExecutiveModelConfigurationEvidence {
        val providers = HostRuntime.modelRegistry.listProviders()
        val models = HostRuntime.modelRegistry.listModels()
        val assignment = HostRuntime.modelAssignmentRepository.applicationDefault()
        return ExecutiveModelConfigurationEvidence(
            applicationDefaultModelId = assignment,
            configuredProviders = providers.map { provider: ProviderDto ->
                "${provider.id}|${provider.type.name}|${provider.executionLocation.name}|enabled=${provider.enabled}|health=${provider.healthStatus}|credentialAvailable=${provider.credentialAvailable}"
            }.sorted(),
            configuredModels = models.map { model: ModelDefinitionDto ->
                "${model.id}|${model.providerId}|${model.modelId}|${model.executionLocation.name}|enabled=${model.enabled}|available=${model.available}|health=${model.healthStatus}"
            }.sorted(),
        )
    }

    /**
     * Produces one of three outcomes. FAIL means no adapter resolved or the local call misbehaved.
     * BLOCKED means the adapter is not local, and generate is never called. PASS means the trimmed
     * output is exactly the readiness token. Latency includes adapter resolution, and only the
     * output's hash and length are kept, never its text.
     */
    private fun probeModel(requestedModelId: String, prompt: String): ExecutiveModelProbeResult {
        val started = System.nanoTime()
        val adapter = HostRuntime.executiveModelAdapterResolver.resolve(requestedModelId)
            ?: return ExecutiveModelProbeResult(
                status = "FAIL",
                requestedModelId = requestedModelId,
                latencyMs = elapsedMillis(started),
                error = "no healthy configured model resolves the executive policy id",
            )
        if (!adapter.isLocal) {
            return ExecutiveModelProbeResult(
                status = "BLOCKED",
                requestedModelId = requestedModelId,
                resolvedModelId = adapter.modelId,
                provider = adapter.provider.name,
                local = false,
                latencyMs = elapsedMillis(started),
                error = "cloud model invocation is prohibited because no additional spend was authorised",
            )
        }
        return try {
            val output = adapter.generate(prompt)
            // check throws IllegalStateException on any other output, which the catch below
            // reports as FAIL with that message.
            check(output.trim() == "EXECUTIVE_RUNTIME_READY") {
                "local model did not satisfy the deterministic readiness response contract"
            }
            ExecutiveModelProbeResult(
                status = "PASS",
                requestedModelId = requestedModelId,
                resolvedModelId = adapter.modelId,
                provider = adapter.provider.name,
                local = true,
                outputSha256 = sha256(output.toByteArray()),
                outputCharacters = output.length,
                latencyMs = elapsedMillis(started),
            )
        } catch (failure: Exception) {
            ExecutiveModelProbeResult(
                status = "FAIL",
                requestedModelId = requestedModelId,
                resolvedModelId = adapter.modelId,
                provider = adapter.provider.name,
                local = true,
                latencyMs = elapsedMillis(started),
                error = safeFailure(failure),
            )
        }
    }

    /**
     * Probes the host on loopback, using HOST_PORT or 8090 when the variable is unset or not an
     * integer. Redirects are not followed, so a 302 is reported as FAIL_HTTP_302. Exceptions
     * become FAIL plus the class name, for example FAIL_ConnectException when nothing listens.
     */
    private fun probeEndpoint(path: String): String = try {
        val port = System.getenv("HOST_PORT")?.toIntOrNull() ?: 8090
        val response = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
            .send(
                HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.discarding(),
            )
        if (response.statusCode() == 200) "PASS" else "FAIL_HTTP_${response.statusCode()}"
    } catch (failure: Exception) {
        "FAIL_${failure::class.simpleName}"
    }

    private fun validatedOutputDirectory(rawPath: String): File {
        // Both paths are canonicalised, which resolves dot segments and symlinks before the prefix
        // test. For example, /colter/data/../etc becomes /colter/etc and is rejected.
        val dataRoot = File(System.getenv("APP_DATA_DIR") ?: "/colter/data").canonicalFile.toPath()
        val output = File(rawPath).canonicalFile
        // Path.startsWith compares whole name elements, so /colter/database is not treated as
        // lying under /colter/data.
        require(output.toPath().startsWith(dataRoot)) {
            "proof output must remain under APP_DATA_DIR"
        }
        // The mkdirs result is ignored, because the isDirectory check below catches both a
        // creation failure and a path that is a regular file.
        output.mkdirs()
        require(output.isDirectory) { "proof output directory is unavailable" }
        return output
    }

    private fun writeAtomically(target: File, content: String) {
        target.parentFile.mkdirs()
        // The temp file sits in the target's own directory, so the move is a rename within one
        // file system.
        val temporary = Files.createTempFile(
            target.parentFile.toPath(),
            ".executive-proof-",
            ".tmp",
        )
        try {
            Files.writeString(temporary, content)
            try {
                Files.move(
                    temporary,
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall back to a plain move on file systems without atomic rename.
                Files.move(temporary, target.toPath())
            }
        } finally {
            // Removes the temp file when the write or the move failed. After a successful move it
            // no longer exists, and nothing happens.
            Files.deleteIfExists(temporary)
        }
    }

    // CREATE_NEW makes a second claim of the same phase fail.
    private fun claimPhase(directory: File, phase: String, runId: String) {
        // Hidden per-phase sentinel such as .prepare.claim. Its contents record which run claimed
        // the phase and when.
        val sentinel = File(directory, ".$phase.claim").toPath()
        Files.writeString(
            sentinel,
            "runId=$runId\nphase=$phase\nclaimedAt=${Clock.System.now()}\n",
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        )
    }

    /**
     * The replica name is preferred, with HOSTNAME as the fallback. Blank values count as missing,
     * and when both are missing error throws IllegalStateException.
     */
    private fun containerIdentity(): String {
        System.getenv("CONTAINER_APP_REPLICA_NAME")
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return System.getenv("HOSTNAME")
            ?.takeIf { it.isNotBlank() }
            ?: error("container identity is unavailable")
    }

    /**
     * The path defaults when the variable is unset. After trimming, the content must be exactly 40
     * lowercase hex characters, so an uppercase SHA is rejected.
     */
    private fun embeddedSourceGitSha(): String {
        val sourceFile = File(System.getenv("COLTER_SOURCE_GIT_SHA_FILE") ?: "/colter/source-git-sha")
        require(sourceFile.isFile) { "immutable image source SHA file is missing" }
        val sourceSha = sourceFile.readText().trim()
        require(sourceSha.matches(Regex("[0-9a-f]{40}"))) { "immutable image source SHA is invalid" }
        return sourceSha
    }

    /**
     * Integer division truncates, so 1,999,999 ns reports 1 ms.
     */
    private fun elapsedMillis(started: Long): Long =
        (System.nanoTime() - started) / 1_000_000

    /**
     * Twelve hex characters keep 48 bits of the digest, giving a short stable token per input.
     */
    private fun shortHash(value: String): String = sha256(value.toByteArray()).take(12)

    /**
     * Each of the 32 digest bytes becomes two lowercase hex characters, giving 64 characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Whitespace runs, including newlines, collapse to single spaces and the text is cut to 500
     * characters. A null message yields only the class name, and a class without a simple name
     * yields "Failure", for example "IllegalArgumentException: proof output must remain under
     * APP_DATA_DIR".
     */
    private fun safeFailure(failure: Throwable): String {
        val message = failure.message?.replace(Regex("\\s+"), " ")?.take(500)
        return (failure::class.simpleName ?: "Failure") + (message?.let { ": $it" } ?: "")
    }
}
