/*
 * Shared helpers for delivery runs: the repository catalogue and its remote URL forms, SHA-256
 * hashing, timestamps, artifact paths and JSON settings. A pending Trello publication is checked
 * by applying it to the run with deliveryTrelloRun, then hashing that result with the publication
 * cleared. The hash is compared to the one the publication carries, so a stored failure
 * publication counts only when it matches the exact run it would produce.
 */
package app.host.delivery

import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Canonical repositories of the delivery catalogue.
 */
val COLTER_CANONICAL_REPOSITORIES: Set<String> = setOf(
    "ColterHQ/colter",
    "ColterHQ/colter.mac.app",
    "ColterHQ/colter.windows.app",
    "ColterHQ/colter.mobile.app",
    "ColterHQ/colter.customer.portal",
    "ColterHQ/colter.business.portal",
    "ColterHQ/colter.hq.portal",
    "ColterHQ/colter.website",
    "ColterHQ/colter.controlplane",
    "ColterHQ/colter.conversation",
    "ColterHQ/colter.knowledge",
    "ColterHQ/colter.artifacts",
    "ColterHQ/colter.models.gateway",
    "ColterHQ/colter.agents.runtime",
    "ColterHQ/colter.skills.core",
    "ColterHQ/colter.tools.core",
    "ColterHQ/colter.agent.calder",
    "ColterHQ/colter.agent.axiom",
    "ColterHQ/colter.agent.aria",
    "ColterHQ/colter.agent.rhys",
    "ColterHQ/colter.agent.ezra",
    "ColterHQ/colter.agent.juno",
    "ColterHQ/colter.agent.orion",
    "ColterHQ/colter.agent.soren",
    "ColterHQ/colter.assessment",
    "ColterHQ/colter.infrastructure",
)

/**
 * Each repository yields two GitHub URLs, one with and one without the .git suffix, so either
 * clone form matches.
 */
val COLTER_REMOTE_URLS: Set<String> = COLTER_CANONICAL_REPOSITORIES
    .flatMap { repository -> listOf("https://github.com/$repository.git", "https://github.com/$repository") }
    .toSet()

/**
 * Folds a publication's outcome into the run, takes the update time from its verification time,
 * and drops the pending publication.
 */
fun deliveryTrelloRun(run: DeliveryRun, publication: DeliveryTrelloPublication): DeliveryRun = run.copy(
    state = publication.state,
    nextAttemptAt = publication.nextAttemptAt,
    updatedAt = publication.verifiedAt,
    blocker = publication.blocker,
    pendingTrelloPublication = null,
)

/**
 * The pending publication is cleared before hashing, so the publication itself never alters the
 * hash.
 */
fun deliveryTrelloRunHash(run: DeliveryRun): String = run.copy(
    pendingTrelloPublication = null,
).let { deliveryHash(deliveryJson.encodeToString(it)) }

/**
 * True only for a blocked or conflict publication on the mission's own card whose hash equals that
 * of the run it would produce.
 */
fun deliveryFailurePublication(run: DeliveryRun): Boolean = run.pendingTrelloPublication.let { publication ->
    publication != null &&
        publication.state in setOf(
            DeliveryState.BLOCKED_INTERNAL,
            DeliveryState.BLOCKED_EXTERNAL,
            DeliveryState.BLOCKED_HUMAN,
            DeliveryState.STATE_CONFLICT,
        ) &&
        publication.cardId == run.mission.cardId &&
        publication.runInputHash == deliveryTrelloRunHash(deliveryTrelloRun(run, publication))
}

fun deliveryHash(value: String): String = deliveryHash(value.toByteArray())

@JvmName("deliveryHashOfText")
fun String.deliveryHash(): String = deliveryHash(this)

@JvmName("deliveryHashOfBytes")
fun ByteArray.deliveryHash(): String = deliveryHash(this)

/**
 * Yields 64 lowercase hex characters, two per digest byte; %02x renders a negative byte such as -1
 * as ff.
 */
fun deliveryHash(value: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(value)
    .joinToString("") { "%02x".format(it) }

fun deliveryNow(): String = Instant.now().toString()

/**
 * Repair count and step in the name give each attempt its own file; for example, id r1, repair 2
 * and step 3 give Runs/r1/<role>-2-3.json.
 */
fun workerArtifact(run: DeliveryRun, role: WorkerRole): String =
    "Runs/${run.id}/$role-${run.repairCount}-${run.currentStep}.json"

/** Strict JSON for every delivery artifact: unknown keys are refused and defaults are written. */
val deliveryJson: Json = Json { encodeDefaults = true }
