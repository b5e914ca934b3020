/*
 * Runs a candidate's foundation tests in a child JVM against the installed delivery platform
 * bundle and turns a fully passing run into a signed attestation. The execute method checks
 * authority and the candidate, and matches the installed manifest and every jar hash to the
 * candidate's platform identity. It then launches the test driver through the shell boundary,
 * validates the JUnit summary, and rechecks candidate and bundle before signing. The signature is
 * a MAC keyed by material in native credential storage under a provider id derived from
 * configuration, and requireVerified recomputes it to accept an attestation. Evidence lands in a
 * fresh random directory under the store root, and the candidate's request is rewritten to point
 * at the attestation.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.security.SecureCredentialStore
import app.host.session.ShellExecutionBoundary
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.text.Charsets

internal class DeliveryFoundationTestExecutor(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
) {
    /**
     * Gate failures throw DeliveryGate, while mismatches fail through require; a binding is
     * returned only after the attestation and request are written and the signature round-trips
     * through requireVerified.
     */
    fun execute(candidate: DeliveryFoundationCandidate): DeliveryFoundationTests {
        config.authority.requireAction("TEST", config.authority.tenantId, config.authority.actorId)
        candidate.requireUnchanged()
        val credentials = HostRuntime.credentialStore
        if (!credentials.isAvailable()) throw DeliveryGate(
            DeliveryState.BLOCKED_EXTERNAL,
            "Native secure storage is required for foundation test attestation",
        )
        // The bundle sits beside the running jar's grandparent directory: a jar at
        // /opt/app/lib/x.jar gives /opt/app/delivery-platform.
        val installedRoot = boundary.requireOwned(candidate.runningJar.parent.parent.resolve("delivery-platform"))
        val manifestPath = boundary.requireOwned(installedRoot.resolve("manifest.json"))
        // Symlinks are refused and the manifest is capped at 2,000,000 bytes before it is read
        // whole.
        require(
            Files.isRegularFile(manifestPath, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(manifestPath) <= 2_000_000L
        )
        val manifestJson = Files.readString(manifestPath)
        val platform = deliveryJson.decodeFromString<DeliveryTestPlatform>(manifestJson)
        // Artifact hashes are compared as sets, so paths may differ but the contents must match,
        // and the main artifact must carry the same hash on both sides.
        require(
            platform.schemaVersion == 2 &&
                platform.sourceHashes == candidate.platformIdentity.sourceHashes &&
                platform.sourceRoots == candidate.platformIdentity.sourceRoots &&
                platform.artifacts.values.toSet() == candidate.platformIdentity.artifacts.values.toSet() &&
                platform.artifacts[platform.mainArtifact] == candidate.platformIdentity.artifacts[candidate.platformIdentity.mainArtifact]
        ) {
            "Foundation tests must use the actual installed distribution's trusted platform"
        }
        // The bundle is hashed here before launch and again after the run, so a jar replaced
        // during the run is caught.
        requireBundle(manifestPath, manifestJson, platform, installedRoot)
        // A random UUID gives each run its own evidence directory, so reports from earlier runs
        // are never overwritten.
        val relativeEvidence = "Evidence/Runtime/FoundationPublication/native-${UUID.randomUUID()}"
        val evidence = boundary.sourcePath(store.root, relativeEvidence)
        Files.createDirectories(evidence)
        val junitReport = evidence.resolve("junit.json")
        val temporaryDirectory = evidence.resolve("temporary")
        Files.createDirectories(temporaryDirectory)
        val java = Path.of(platform.javaHome).toRealPath()
        // Both paths are resolved through symlinks, so the manifest's JDK must be the very JDK
        // running this host.
        require(java == Path.of(System.getProperty("java.home")).toRealPath()) {
            "Foundation test JDK changed"
        }
        // The main artifact is dropped because the running jar takes its place; distinct keeps the
        // first occurrence, so the running jar stays first on the classpath.
        val bundleClasspath = (platform.driverClasspath +
            platform.runtimeClasspath.filterNot { it == platform.mainArtifact })
            .map { boundary.sourcePath(installedRoot, it).toString() }
        val classpath = (listOf(candidate.runningJar.toString()) + bundleClasspath).distinct()
        // The child gets a capped heap and CPU count and a temporary directory inside the evidence
        // folder; the report path is the driver's first argument, followed by the test class
        // names.
        val command = listOf(
            java.resolve("bin/java").toString(),
            "-Xmx768m",
            "-XX:ActiveProcessorCount=2",
            "-Djava.io.tmpdir=$temporaryDirectory",
            "-cp",
            classpath.joinToString(File.pathSeparator),
            "app.host.delivery.DeliveryJunitMain",
            junitReport.toString(),
        ) + candidate.testClasses
        return when (
            val result = HostRuntime.shellBoundary.runControlledDeliveryTest(
                candidate.sourceDirectory.toFile(),
                command,
                temporaryDirectory.toFile(),
                300_000L,
            )
        ) {
            is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(
                DeliveryState.BLOCKED_INTERNAL,
                "Native foundation test execution failed: ${result.code}: ${result.message}",
            )
            is ShellExecutionBoundary.Result.Ok -> {
                val output = result.value
                // Output is saved before the exit code is checked, so a failing run still leaves
                // its streams; null streams are stored as empty strings.
                store.saveArtifact(
                    "Artifacts/FoundationPublication/${candidate.operationId}-executor-output.json",
                    deliveryJson.encodeToString(
                        mapOf(
                            "exitCode" to output.exitCode.toString(),
                            "stdout" to (output.stdoutRedacted ?: ""),
                            "stderr" to (output.stderrRedacted ?: ""),
                        )
                    )
                )
                require(output.exitCode == 0) { "Native foundation tests failed; unsigned report retained" }
                require(
                    Files.isRegularFile(junitReport, LinkOption.NOFOLLOW_LINKS) &&
                        Files.size(junitReport) <= 2_000_000L
                )
                val json = Files.readString(junitReport)
                val executed = deliveryJson.decodeFromString<DeliveryExecutedTestSummary>(json)
                // Every discovered test must start and succeed, with nothing failed, skipped or
                // aborted. For example, found 40, started 40, succeeded 40 and 40 distinct passed
                // cases with a minimum of 30 passes, while one skipped test fails. passedCases
                // must hold exactly the succeeded count, with no duplicates, and include every
                // required case.
                require(
                    executed.found == executed.started &&
                        executed.started >= candidate.minimumExecutedTests &&
                        executed.succeeded == executed.started &&
                        executed.failed == 0L &&
                        executed.skipped == 0L &&
                        executed.aborted == 0L &&
                        executed.containerFailures == 0L &&
                        executed.failures.isEmpty() &&
                        executed.passedCases.size.toLong() == executed.succeeded &&
                        executed.passedCases.distinct().size == executed.passedCases.size &&
                        executed.passedCases.containsAll(candidate.requiredPassedCases)
                ) {
                    "Native foundation execution did not prove every required positive case"
                }
                // The candidate and bundle are re-checked after the run, so anything changed while
                // tests ran is not signed.
                candidate.requireUnchanged()
                requireBundle(manifestPath, manifestJson, platform, installedRoot)
                // The binding records the main artifact hash, the report's relative path and the
                // hash of the exact report text validated above.
                val unsigned = DeliveryFoundationTests(
                    candidate.publication.tree,
                    candidate.baseSha,
                    platform.artifacts.getValue(platform.mainArtifact),
                    "$relativeEvidence/junit.json",
                    deliveryHash(json),
                    candidate.proofInputsHash,
                    Instant.now().toString(),
                )
                // The provider id is stable for a given configuration, so later runs reuse the key
                // created by the first.
                val provider = keyProvider(config)
                val existingKey = credentials.retrieveByProviderId(provider)
                // First attestation for this configuration: generate and persist a new signing key.
                val active = existingKey ?: run {
                    // 32 random bytes are Base64-encoded into 44 characters; reading them back
                    // confirms the store kept exactly this material.
                    val material = ByteArray(32).also(SecureRandom()::nextBytes)
                        .let(Base64.getEncoder()::encodeToString)
                    credentials.store(provider, material)
                    require(credentials.retrieveByProviderId(provider) == material) {
                        "Foundation attestation key storage was not confirmed"
                    }
                    material
                }
                val signed = unsigned.copy(signature = unsigned.signature(active))
                val attestationRelative = "$relativeEvidence/attestation.json"
                val attestationJson = deliveryJson.encodeToString(signed)
                Files.writeString(boundary.sourcePath(store.root, attestationRelative), attestationJson)
                // The original request is updated to name the attestation and the hash of its
                // exact JSON text.
                val signedRequest = candidate.originalRequest.copy(
                    executedTests = attestationRelative,
                    executedTestsSha256 = deliveryHash(attestationJson),
                )
                store.saveArtifact(candidate.requestPath, deliveryJson.encodeToString(signedRequest))
                // Verification runs against the same credential store that just supplied the key.
                requireVerified(config, signed, candidate.proofInputsHash, credentials)
                signed
            }
        }
    }

    companion object {
        /**
         * The operational root and the JSON form of the authority are hashed together and the
         * first 32 characters kept, so a different root or authority gets a separate key.
         */
        internal fun keyProvider(config: DeliveryConfiguration): String =
            "colter-foundation-tests-" + deliveryHash(config.operationalRoot + deliveryJson.encodeToString(config.authority)).take(32)

        internal fun requireVerified(
            config: DeliveryConfiguration,
            binding: DeliveryFoundationTests,
            expectedInputs: String,
            credentials: SecureCredentialStore = HostRuntime.credentialStore,
        ) {
            // The shape is checked first: the inputs hash must match, the signature must be 64
            // lowercase hex characters and a timestamp must exist, all before any key lookup.
            if (!(
                    binding.proofInputsHash == expectedInputs &&
                        binding.signature?.matches(Regex("[0-9a-f]{64}")) == true &&
                        binding.executedAt != null
                    )
            ) throw DeliveryGate(
                DeliveryState.BLOCKED_INTERNAL,
                "Native executor-produced foundation test attestation is required",
            )
            // Only parsing is done here, so a malformed executedAt throws and rejects the binding.
            Instant.parse(binding.executedAt)
            if (!credentials.isAvailable()) throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "Native secure storage is required to verify foundation tests",
            )
            // A missing key cannot be regenerated here, because a new key could not verify an
            // existing signature.
            val active = credentials.retrieveByProviderId(keyProvider(config)) ?: throw DeliveryGate(
                DeliveryState.BLOCKED_INTERNAL,
                "Foundation test attestation has no native producer key",
            )
            // signature() clears the field again, so this MACs the same JSON that was signed at
            // creation.
            val expected = binding.copy(signature = null).signature(active)
            // A mismatch means the binding was edited or signed under another configuration's key.
            if (!MessageDigest.isEqual(
                    binding.signature.toByteArray(Charsets.US_ASCII),
                    expected.toByteArray(Charsets.US_ASCII),
                )
            ) {
                throw DeliveryGate(
                    DeliveryState.STATE_CONFLICT,
                    "Foundation test attestation was changed or rebound",
                )
            }
        }

        // Signs the binding with its signature field cleared.
        private fun DeliveryFoundationTests.signature(key: String): String =
            DeliveryNativeAttestation.mac(
                deliveryJson.encodeToString(copy(signature = null)),
                key,
            )
    }

    /**
     * Confirms the installed bundle still matches the manifest captured earlier, byte for byte and
     * jar by jar.
     */
    private fun requireBundle(
        manifestPath: Path,
        manifestJson: String,
        platform: DeliveryTestPlatform,
        bundle: Path,
    ) {
        // The manifest on disk must still equal the text parsed earlier, so the platform object
        // stays in step with the file.
        require(Files.readString(manifestPath) == manifestJson) { "Installed foundation platform changed" }
        // Artifact keys must look like jars/<64 hex>-name.jar, and an empty artifact map is
        // rejected.
        require(
            platform.artifacts.isNotEmpty() &&
                platform.artifacts.keys.all { it.matches(Regex("jars/[0-9a-f]{64}-[A-Za-z0-9_.-]+\\.jar")) }
        )
        platform.artifacts.forEach { (relative, expected) ->
            val artifact = boundary.sourcePath(bundle, relative)
            // Each jar must be a regular file, not a symlink, of at most 256,000,000 bytes, whose
            // content hash equals its manifest value.
            require(
                Files.isRegularFile(artifact, LinkOption.NOFOLLOW_LINKS) &&
                    Files.size(artifact) <= 256_000_000L &&
                    deliveryHash(Files.readAllBytes(artifact)) == expected
            ) { "Installed foundation test artifact changed" }
        }
        // Every classpath entry must be a listed artifact, so only jars hashed above reach the
        // child's command line.
        require((platform.driverClasspath + platform.runtimeClasspath).all(platform.artifacts::containsKey))
    }
}
