/*
 * Authorises reads and feature-branch pushes for one fixed request and binding. It returns the
 * credential from ownedDeliveryGithubCredential only for that request, and saves each outcome as a
 * JSON artifact. Approval needs a working tree with no dirty paths and HEAD still at the expected
 * commit.
 */
package app.host.delivery

import app.host.session.GitService.GitDeliveryBinding
import app.host.session.GitService.GitDeliveryCredential
import app.host.session.GitService.GitDeliveryPolicy
import app.host.session.GitService.GitDeliveryRequest
import kotlinx.serialization.encodeToString

internal class PublishBranchPolicy(
    private val command: GitDeliveryRequest,
    private val bound: GitDeliveryBinding,
    private val commit: String,
    private val owner: DeliveryNativeWorkerExecution
) : GitDeliveryPolicy {
    override fun binding(request: GitDeliveryRequest) = bound.takeIf { request == command }
    override fun authorised(
        request: GitDeliveryRequest,
        binding: GitDeliveryBinding,
        action: String
    ): Boolean {
        owner.guard()
        // Any other action is refused before the authority check runs.
        if (action !in setOf("READ", "PUSH_FEATURE_BRANCH")) return false
        // requireAction runs before the request, binding and tree checks, so it applies even to
        // requests that later fail them.
        owner.config.authority.requireAction(
            action,
            owner.config.authority.tenantId,
            owner.config.authority.actorId
        )
        return request == command &&
            binding == bound &&
            owner.dirtyPaths().isEmpty() &&
            owner.git("rev-parse", "HEAD") == commit
    }

    override fun credential(request: GitDeliveryRequest): GitDeliveryCredential? =
        ownedDeliveryGithubCredential(owner.config).takeIf { request == command }

    override fun record(
        request: GitDeliveryRequest,
        action: String,
        disposition: String,
        receipt: String?
    ) {
        // The path carries no attempt number, so every call with the same disposition targets one
        // file.
        owner.store.saveArtifact(
            "${owner.directory}/push-$disposition.json",
            deliveryJson.encodeToString(mapOf(
                "action" to action,
                "disposition" to disposition,
                "receipt" to (receipt ?: "")
            ))
        )
    }
}
