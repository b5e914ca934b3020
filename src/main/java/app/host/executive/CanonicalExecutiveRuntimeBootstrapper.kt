/*
 * Registers each canonical executive definition with the Obsidian gateway and makes sure its
 * charter and authority policy documents exist and match the canonical versions. It then registers
 * or reconciles the executive through the service and counts the outcome. A second pass drives
 * each registered executive to a coordination-ready status through the service's lifecycle calls.
 * Both passes walk CanonicalExecutiveRuntimeRegistry.definitions in order and read current state
 * from the repository, so the readiness pass throws for any executive that bootstrap has not yet
 * persisted. A contract that does not match or cannot be decoded stops the run with
 * InvalidManifestException.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.AuthorityPolicy
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveStatus
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class CanonicalExecutiveRuntimeBootstrapper(
    private val obsidian: ObsidianGateway,
    private val executiveService: ExecutiveService,
    private val executiveRepository: ExecutiveRepository,
) {
    /**
     * Unknown keys are rejected, so stored contract JSON carrying extra fields fails to decode and
     * surfaces as InvalidManifestException. Defaults are encoded, so published contracts carry
     * every field.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
        prettyPrint = true
    }

    /** Registers or reconciles every canonical manifest and ensures its governance contracts exist. */
    fun bootstrap(): ExecutiveRuntimeBootstrapResult {
        // Each definition adds one to exactly one of the new, reconciled or unchanged counters, so
        // these three sum to executiveCount when no exception aborts the loop.
        var newRegistrations = 0
        var reconciledRegistrations = 0
        var unchangedRegistrations = 0
        var governanceContractsAuthored = 0
        CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
            val manifest = definition.manifest
            obsidian.registerExecutiveRoot(manifest.id, manifest.obsidianRootPath)
            obsidian.registerMemoryScope(
                executiveId = manifest.id,
                readPaths = manifest.memoryScope.allowedReadPaths,
                writePaths = manifest.memoryScope.allowedWritePaths,
            )
            // Each helper returns true only when it authored a missing document, so
            // governanceContractsAuthored ranges from 0 to twice the definition count.
            // Republishing a sanitized contract is not counted.
            if (ensureCharter(definition)) governanceContractsAuthored++
            if (ensureAuthorityPolicy(definition)) governanceContractsAuthored++

            val before = executiveRepository.loadInstance(manifest.id)
            executiveService.registerOrReconcile(manifest)
            // Example: a stored instance at manifestVersion 1 with a canonical manifest at version
            // 2 counts as reconciled. Equal versions count as unchanged, even if other manifest
            // fields differ.
            when {
                before == null -> newRegistrations++
                before.manifestVersion != manifest.version -> reconciledRegistrations++
                else -> unchangedRegistrations++
            }
        }
        return ExecutiveRuntimeBootstrapResult(
            executiveCount = CanonicalExecutiveRuntimeRegistry.definitions.size,
            newlyRegistered = newRegistrations,
            reconciledRegistrations = reconciledRegistrations,
            unchangedRegistrations = unchangedRegistrations,
            contractsCreated = governanceContractsAuthored,
        )
    }

    /**
     * Brings every canonical executive to a coordination-ready status.
     * Status becomes OBSERVING only through lifecycle transitions; executives in other statuses are reported as blocked.
     */
    fun ensureCoordinationReady(): ExecutiveRuntimeReadinessResult {
        val started = mutableListOf<String>()
        val alreadyReady = mutableListOf<String>()
        val blocked = linkedMapOf<String, String>()
        CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
            val id = definition.manifest.id
            // This pass expects bootstrap to have run. A missing instance aborts the whole pass
            // and discards the lists built so far.
            val state = executiveRepository.loadInstance(id) ?: throw UnknownExecutiveException("Unknown executive: $id")
            // Ready statuses are checked first, so a status listed in both policy sets counts as
            // already ready and is never transitioned.
            when (state.status) {
                in ExecutiveCoordinationLifecyclePolicy.readyStatuses -> alreadyReady += id
                in ExecutiveCoordinationLifecyclePolicy.startableStatuses -> {
                    // An INACTIVE executive is started and its transition is then requested from
                    // STARTING. Any other startable status transitions straight from its current
                    // status to OBSERVING.
                    if (state.status == ExecutiveStatus.INACTIVE) {
                        executiveService.start(id)
                    }
                    executiveService.transition(
                        executiveId = id,
                        from = if (state.status == ExecutiveStatus.INACTIVE) ExecutiveStatus.STARTING else state.status,
                        to = ExecutiveStatus.OBSERVING,
                        reason = "canonical runtime ready",
                    )
                    started += id
                }
                else -> blocked[id] = state.status.name
            }
        }
        return ExecutiveRuntimeReadinessResult(
            transitionedToObserving = started,
            alreadyReady = alreadyReady,
            blockedStatuses = blocked,
        )
    }

    /**
     * Returns true only when the charter was absent and the canonical one was published. When a
     * stored charter differs, it is compared again after legacy sanitization. A match then
     * rewrites the file with canonical JSON and returns false, while a remaining mismatch throws.
     * An equal stored charter is left untouched.
     */
    private fun ensureCharter(definition: CanonicalExecutiveRuntimeDefinition): Boolean {
        val manifest = definition.manifest
        val existing = obsidian.read(manifest.id, manifest.charterRef)
        if (existing == null) {
            obsidian.publish(
                executiveId = manifest.id,
                path = manifest.charterRef,
                content = json.encodeToString(ExecutiveCharter.serializer(), definition.charter),
            )
            return true
        }
        // createdAt is replaced with the canonical value before comparing, so a differing creation
        // timestamp alone is never a mismatch.
        val persisted = decodeContract(
            subject = "${manifest.id} charter",
            content = existing,
        ) { json.decodeFromString(ExecutiveCharter.serializer(), it) }.copy(createdAt = definition.charter.createdAt)
        if (persisted != definition.charter) {
            // The sanitized text is decoded again only when sanitizing actually changed it;
            // otherwise the first decoded value is reused for the final comparison.
            val sanitizedPersisted = sanitizeLegacyContractJson(manifest.id, existing)
                .takeIf { it != existing }
                ?.let { sanitized ->
                    decodeContract(
                        subject = "${manifest.id} charter",
                        content = sanitized,
                    ) { json.decodeFromString(ExecutiveCharter.serializer(), it) }.copy(createdAt = definition.charter.createdAt)
                }
                ?: persisted
            if (sanitizedPersisted != definition.charter) {
                throw InvalidManifestException(
                    "Persisted ${manifest.id} charter does not match canonical runtime version ${definition.charter.version}",
                )
            }
            // Republishing replaces the legacy text with canonical serialization, so later runs
            // match on the first comparison.
            obsidian.publish(
                executiveId = manifest.id,
                path = manifest.charterRef,
                content = json.encodeToString(ExecutiveCharter.serializer(), definition.charter),
            )
            return false
        }
        return false
    }

    /**
     * Follows the same steps as ensureCharter, except that createdAt is not normalized, so every
     * field of the stored policy must equal the canonical one.
     */
    private fun ensureAuthorityPolicy(definition: CanonicalExecutiveRuntimeDefinition): Boolean {
        val manifest = definition.manifest
        val existing = obsidian.read(manifest.id, manifest.authorityPolicyRef)
        if (existing == null) {
            obsidian.publish(
                executiveId = manifest.id,
                path = manifest.authorityPolicyRef,
                content = json.encodeToString(AuthorityPolicy.serializer(), definition.authorityPolicy),
            )
            return true
        }
        val persisted = decodeContract(
            subject = "${manifest.id} authority policy",
            content = existing,
        ) { json.decodeFromString(AuthorityPolicy.serializer(), it) }
        if (persisted != definition.authorityPolicy) {
            val sanitizedPersisted = sanitizeLegacyContractJson(manifest.id, existing)
                .takeIf { it != existing }
                ?.let { sanitized ->
                    decodeContract(
                        subject = "${manifest.id} authority policy",
                        content = sanitized,
                    ) { json.decodeFromString(AuthorityPolicy.serializer(), it) }
                }
                ?: persisted
            if (sanitizedPersisted != definition.authorityPolicy) {
                throw InvalidManifestException(
                    "Persisted ${manifest.id} authority policy does not match canonical runtime version ${definition.authorityPolicy.version}",
                )
            }
            obsidian.publish(
                executiveId = manifest.id,
                path = manifest.authorityPolicyRef,
                content = json.encodeToString(AuthorityPolicy.serializer(), definition.authorityPolicy),
            )
            return false
        }
        return false
    }

    /**
     * Replaces each em dash with a hyphen and, for one specific executive id, rewrites one fixed
     * identifier. The result feeds only the second comparison and is never published.
     */
    private fun sanitizeLegacyContractJson(executiveId: String, rawJson: String): String {
        val unicodeMarker = '\u2014'.toString()
        var sanitized = rawJson.replace(unicodeMarker, "-")
        if (executiveId == "rhys") {
            sanitized = sanitized.replace(
                "ECL_GROUP_COMMERCIAL_READINESS",
                "ACME_GROUP_COMMERCIAL_READINESS",
            )
        }
        return sanitized
    }

    /**
     * SerializationException is caught first because it extends IllegalArgumentException in
     * kotlinx.serialization. In both cases the original message is carried into
     * InvalidManifestException.
     */
    private fun <T> decodeContract(
        subject: String,
        content: String,
        decode: (String) -> T,
    ): T = try {
        decode(content)
    } catch (error: SerializationException) {
        throw InvalidManifestException("Persisted $subject is not valid canonical JSON: ${error.message}")
    } catch (error: IllegalArgumentException) {
        throw InvalidManifestException("Persisted $subject is invalid: ${error.message}")
    }
}

/**
 * Produces one DiscoveredManifest per registry definition, in registry order, copying identity
 * fields from the manifest and stamping each with the same source label.
 */
fun discoveredManifests(
    registry: CanonicalExecutiveRuntimeRegistry,
    source: String,
): List<CanonicalAuthorityGate.DiscoveredManifest> = registry.definitions.map { definition ->
    CanonicalAuthorityGate.DiscoveredManifest(
        id = definition.manifest.id,
        name = definition.manifest.name,
        title = definition.manifest.title,
        department = definition.manifest.department,
        source = source,
    )
}
