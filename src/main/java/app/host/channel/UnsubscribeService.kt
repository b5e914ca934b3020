/*
 * Issues one unsubscribe token per outbound action and recipient as a truncated HMAC-SHA256 and
 * stores it. Redeeming the token marks it used and adds the recipient to the DNC list with reason
 * UNSUBSCRIBE, which isUnsubscribed checks.
 */
package app.host.channel

import app.host.persistence.ChannelRepository
import app.shared.domain.DncReason
import app.shared.domain.DncScope
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HMAC unsubscribe tokens per outbound. */
class UnsubscribeService(
    private val repo: ChannelRepository,
    private val dnc: DncService,
    private val keyProvider: () -> ByteArray,
) {
    fun issueToken(actionId: String, recipient: String): String {
        // The whole string is lowercased, so case variants of the action id or recipient give the
        // same token, and the same pair always hashes alike.
        val raw = "$actionId|$recipient".lowercase()
        val token = hmac(raw)
        repo.insertUnsubscribeToken(token, actionId, recipient)
        return token
    }

    fun unsubscribeUrl(token: String): String = "https://unsubscribe.invalid/t/$token"

    fun process(token: String): Boolean {
        val rec = repo.loadUnsubscribeToken(token) ?: return false
        // The third field flags a spent token. A second redemption returns false without touching
        // the DNC list again.
        if (rec.third) return false
        repo.markUnsubscribeTokenUsed(token)
        dnc.add(rec.second, DncReason.UNSUBSCRIBE, "unsubscribe-link", DncScope.ADDRESS)
        return true
    }

    fun isUnsubscribed(recipient: String): Boolean =
        repo.loadDncEntries().any { it.recipient == recipient.lowercase() && it.reason == DncReason.UNSUBSCRIBE }

    private fun hmac(input: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyProvider(), "HmacSHA256"))
        // HMAC-SHA256 yields 32 bytes, which is 64 hex characters. take(32) keeps the first 16
        // bytes as the token.
        return mac.doFinal(input.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }
}
