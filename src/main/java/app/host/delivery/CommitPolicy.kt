/*
 * Authorises one git commit for a fixed request and binding, and saves each outcome as a JSON
 * artifact. authorised checks the request, binding and action. It also checks that every path is
 * among the owner's source paths, and that a hash of the owner's current sources still equals the
 * snapshot.
 */
package app.host.delivery

import app.host.session.GitService.GitDeliveryBinding
import app.host.session.GitService.GitDeliveryPolicy
import app.host.session.GitService.GitDeliveryRequest
import kotlinx.serialization.encodeToString

internal class CommitPolicy(
    private val command: GitDeliveryRequest,
    private val bound: GitDeliveryBinding,
    private val paths: List<String>,
    private val snapshot: String,
    private val owner: DeliveryNativeWorkerExecution,
    private val attempt: Int
) : GitDeliveryPolicy {
    /**
     * Returns the fixed binding only for the exact request it was built for; any other request
     * gets null.
     */
    override fun binding(request: GitDeliveryRequest) = bound.takeIf { request == command }
    override fun authorised(
        request: GitDeliveryRequest,
        binding: GitDeliveryBinding,
        action: String
    ): Boolean {
        owner.guard()
        // An empty paths list passes the subset check, but any source change since the snapshot
        // alters the hash and denies the commit.
        return request == command &&
            binding == bound &&
            action == "COMMIT" &&
            paths.all { it in owner.request.sourcePaths } &&
            deliveryHash(
                deliveryJson.encodeToString(
                    owner.sources()
                )
            ) == snapshot
    }

    override fun record(
        request: GitDeliveryRequest,
        action: String,
        disposition: String,
        receipt: String?
    ) {
        // The attempt number keeps each try's artifacts apart; a null receipt is stored as an
        // empty string, along with the current process id.
        owner.store.saveArtifact(
            "${owner.directory}/git-$attempt-$disposition.json",
            deliveryJson.encodeToString(mapOf(
                "action" to action,
                "disposition" to disposition,
                "receipt" to (receipt ?: ""),
                "actualWorkerPid" to ProcessHandle.current().pid().toString()
            ))
        )
    }
}
