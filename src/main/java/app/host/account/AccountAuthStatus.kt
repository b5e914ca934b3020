package app.host.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where this host's application account stands: signed out, signing in, or signed in. */
@Serializable
sealed class AccountAuthStatus {
    /**
     * reasonCode is null when no reason was given.
     */
    @Serializable
    @SerialName("signed-out")
    data class SignedOut(val reasonCode: String? = null) : AccountAuthStatus()

    /** A browser sign-in is waiting for the user to confirm [userCode] at [verificationUri]. */
    @Serializable
    @SerialName("signing-in")
    data class SigningIn(
        val attemptId: String,
        val verificationUri: String,
        val userCode: String,
        val expiresAtMillis: Long,
    ) : AccountAuthStatus()

    /**
     * personalWorkspaceId is required here, though AccountProfile allows it to be null.
     */
    @Serializable
    @SerialName("signed-in")
    data class SignedIn(
        val accountId: String,
        val displayName: String,
        val email: String,
        val personalWorkspaceId: String,
        val tokenExpiresAtMillis: Long,
        /** Set when the local workspace could not be adopted into this account's workspace. */
        val adoptionWarning: String? = null,
    ) : AccountAuthStatus()
}
