package app.host.license

import app.host.remote.crypto.decodeEd25519Public
import app.host.remote.crypto.verifyEd25519
import java.security.GeneralSecurityException
import java.util.Base64
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Decides whether commercial (licensed) execution is allowed. The signed licence is a JSON document
 * `{"payload": base64(claims JSON), "signature": base64(Ed25519 over the payload bytes)}`; its claims
 * count only when the signature verifies against the issuer key [licensePublicKeyB64] supplies.
 * There is no built-in key: a missing key, a missing licence, a bad signature, a licence issued in
 * the future or one past its grace period all refuse.
 */
class CommercialGate(
    private val licensePublicKeyB64: () -> String?,
    private val signedLicense: () -> String?,
    private val clock: Clock = Clock.System,
) {
    /** [claims] is set only for a licence whose signature verified, even when execution is refused. */
    data class Evaluation(
        val claims: SignedLicenseClaims?,
        val commercialExecutionAllowed: Boolean,
        val reason: String,
    )

    @Serializable
    private class SignedLicenseDocument(val payload: String, val signature: String)

    private val json = Json { ignoreUnknownKeys = true }

    fun currentState(): Evaluation {
        // A key that is blank after trimming counts as missing, and is checked before the licence.
        val keyB64 = licensePublicKeyB64()?.trim()?.takeIf { it.isNotEmpty() } ?: return refused("LICENSE_KEY_MISSING")
        val licence = signedLicense()?.takeIf { it.isNotBlank() } ?: return refused("LICENSE_MISSING")
        val claims = try {
            val document = json.decodeFromString(SignedLicenseDocument.serializer(), licence)
            // Bad Base64 in the payload or signature throws IllegalArgumentException and refuses
            // as LICENSE_INVALID.
            val payload = Base64.getDecoder().decode(document.payload)
            // The signature is checked over the raw decoded payload bytes before any claim is
            // parsed, so unverified claims are never read.
            if (!verifyEd25519(decodeEd25519Public(keyB64), document.signature, payload)) {
                return refused("LICENSE_SIGNATURE_INVALID")
            }
            json.decodeFromString(SignedLicenseClaims.serializer(), payload.decodeToString())
        } catch (_: SerializationException) {
            return refused("LICENSE_INVALID")
        } catch (_: IllegalArgumentException) {
            return refused("LICENSE_INVALID")
        } catch (_: GeneralSecurityException) {
            // A key that cannot be decoded or used refuses as LICENSE_KEY_INVALID rather than as
            // an invalid licence.
            return refused("LICENSE_KEY_INVALID")
        }
        val now = clock.now().toEpochMilliseconds()
        return when {
            // Issue times up to five minutes ahead of the local clock are accepted. Example:
            // issued 4 minutes ahead is valid, 6 minutes ahead is LICENSE_NOT_YET_VALID.
            claims.issuedAtMillis > now + CLOCK_SKEW_MILLIS -> Evaluation(claims, false, "LICENSE_NOT_YET_VALID")
            // The grace limit is inclusive: now equal to graceUntilMillis is still valid.
            now > claims.graceUntilMillis -> Evaluation(claims, false, "LICENSE_EXPIRED")
            else -> Evaluation(claims, true, "LICENSE_VALID")
        }
    }

    private fun refused(reason: String) = Evaluation(claims = null, commercialExecutionAllowed = false, reason = reason)

    private companion object {
        // 5 minutes = 300,000 ms.
        const val CLOCK_SKEW_MILLIS = 5L * 60L * 1_000L
    }
}
