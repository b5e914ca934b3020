package app.host.session

import java.io.File
import java.util.Base64

/**
 * Holds the ports and value types for git delivery.
 */
class GitService {
    /** Ports for the delivery service. */
    interface GitDeliveryPolicy {
        /** The binding for the request's worktree, or null when there is none. */
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?

        /** Whether the request may perform the given action on the bound worktree. */
        fun authorised(request: GitDeliveryRequest, binding: GitDeliveryBinding, action: String): Boolean

        /** Records the action with its disposition and optional receipt. */
        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)

        /** The credential for the request; none by default. */
        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null
    }

    /** A prepared remote tree for a branch, with its files and optional commit. */
    data class GitDeliveryPublication(
        val branch: String,
        val tree: String,
        val files: Map<String, GitDeliveryFileIdentity>,
        val commitSha: String? = null,
    )

    /** Identifies the repository, worktree, mission and actor of a delivery. */
    data class GitDeliveryRequest(
        val repositoryId: String,
        val worktreeId: String,
        val missionId: String,
        val tenantId: String,
        val actorId: String,
        val branch: String,
        val expectedHead: String? = null,
    )

    /** One worktree bound to its remote, scope and mandate. */
    data class GitDeliveryBinding(
        val repositoryId: String,
        val worktreeId: String,
        val worktree: File,
        val branch: String,
        val remoteUrl: String,
        val scopePaths: List<String>,
        val mandateRef: String,
        val sourceBaseSha: String? = null,
        val publication: GitDeliveryPublication? = null,
        val handoff: GitDeliveryHandoff? = null,
    )

    /** A git access token; its rendered forms are reported for redaction and toString never shows it. */
    class GitDeliveryCredential(private val token: String) {
        init {
            // Whitespace or control characters in the token could break the header line or let
            // extra header text through, so construction fails with IllegalArgumentException
            // instead.
            require(token.isNotBlank() && token.none { it.isWhitespace() || it.isISOControl() })
        }

        internal fun authorizationHeader(): String {
            // Basic auth carries "user:password" in Base64; here the user is the fixed name
            // x-access-token and the token is the password, encoded as UTF-8.
            val credential = Base64.getEncoder().encodeToString("x-access-token:$token".toByteArray(Charsets.UTF_8))
            return "Authorization: Basic $credential"
        }

        /**
         * Lists both the raw token and the encoded header value, because logs may hold either form
         * and the Base64 text does not contain the token as a substring.
         */
        internal fun redactionValues(): List<String> = listOf(token, authorizationHeader().substringAfter("Basic "))
        /**
         * Overridden so logging or string interpolation of a credential never prints the token.
         */
        override fun toString(): String = "GitDeliveryCredential(REDACTED)"
    }

}
