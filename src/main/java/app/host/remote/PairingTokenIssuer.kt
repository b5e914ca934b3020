package app.host.remote

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Issues the one-time pairing token shown in the desktop's QR code, with an eight-digit manual
 * code for the same token. A token pairs exactly one registration (bound to the hash of its signed
 * transcript); a retry of that same registration is reported as Idempotent until the token
 * expires. Five wrong manual codes lock manual entry until the desktop refreshes.
 */
class PairingTokenIssuer(
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val lifetimeMillis: Long = 10L * 60L * 1_000L,
    private val maxManualAttempts: Int = 5,
) {
    // This is kept until the issued credentials would have expired, so a retry within that time is
    // answered Idempotent.
    private class Consumed(val binding: String, val expiresAtEpochMillis: Long)

    private val random = SecureRandom()
    private var current: PairingCredentials? = null
    private var failedManualAttempts = 0
    private val consumed = HashMap<String, Consumed>()

    /** The current unexpired, unused credentials; new ones when [refresh] or when there are none. */
    @Synchronized
    fun credentials(refresh: Boolean = false): PairingCredentials {
        val now = nowEpochMillis()
        val existing = current
        // The same credentials are returned until they expire, unless a refresh is asked for.
        if (!refresh && existing != null && existing.expiresAtEpochMillis > now) return existing
        // 32 random bytes encode to 43 URL-safe base64 characters without padding.
        val tokenBytes = ByteArray(32).also(random::nextBytes)
        val issued = PairingCredentials(
            pairingToken = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes),
            manualCode = (0 until 8).joinToString("") { random.nextInt(10).toString() },
            expiresAtEpochMillis = now + lifetimeMillis,
        )
        current = issued
        // New credentials lift the manual-entry lockout.
        failedManualAttempts = 0
        return issued
    }

    /** Trades a correct manual code for the token it stands for. */
    @Synchronized
    fun resolveManualCode(code: String): ManualPairingResolution {
        // Once locked, even the correct code is refused until credentials() issues new ones.
        if (failedManualAttempts >= maxManualAttempts) return ManualPairingResolution.Locked
        val existing = current?.takeIf { it.expiresAtEpochMillis > nowEpochMillis() }
        if (existing != null && constantTimeEquals(existing.manualCode, code)) {
            return ManualPairingResolution.Accepted(existing.pairingToken)
        }
        // A code entered while no unexpired credentials exist counts as a failure too. With the
        // default of 5, the fifth wrong code returns Locked.
        failedManualAttempts++
        return if (failedManualAttempts >= maxManualAttempts) ManualPairingResolution.Locked else ManualPairingResolution.Rejected
    }

    /**
     * Consumes [token] for the registration identified by [binding]. The token cannot pair a second,
     * different registration; the issued credentials are retired once used.
     */
    @Synchronized
    internal fun consume(token: String, binding: String): PairingTokenUse {
        val now = nowEpochMillis()
        // Consumed tokens past their expiry are pruned on every call.
        consumed.entries.removeIf { it.value.expiresAtEpochMillis <= now }
        // This is checked before [current], because [current] is null once the token has been
        // used.
        consumed[token]?.let { used ->
            return if (constantTimeEquals(used.binding, binding)) PairingTokenUse.Idempotent else PairingTokenUse.Rejected
        }
        val existing = current
        if (existing == null || existing.expiresAtEpochMillis <= now || !constantTimeEquals(existing.pairingToken, token)) {
            return PairingTokenUse.Rejected
        }
        consumed[token] = Consumed(binding, existing.expiresAtEpochMillis)
        current = null
        return PairingTokenUse.Accepted
    }

    // MessageDigest.isEqual does not stop at the first differing byte.
    private fun constantTimeEquals(expected: String, actual: String): Boolean =
        MessageDigest.isEqual(expected.encodeToByteArray(), actual.encodeToByteArray())
}
