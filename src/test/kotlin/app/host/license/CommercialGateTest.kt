/*
 * Builds CommercialGate from two lambdas that supply the issuer key and the licence, and tests
 * only refusals. Every case must leave commercial execution disallowed and claims null, and must
 * report a specific reason code. The cases are a missing or blank key, a missing licence, a
 * licence signed by a foreign key, malformed licence JSON or payload, and a malformed key.
 */
package app.host.license

import app.host.remote.crypto.signEd25519
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

// Only refusals are tested: no key or licence here can make the gate pass.
class CommercialGateTest {
    private val b64 = Base64.getEncoder()
    /**
     * A fresh Ed25519 pair is generated per test instance and only its public half is kept, so
     * nothing in these tests can sign as the issuer.
     */
    private val issuerPublic = b64.encodeToString(ed25519().public.encoded)

    private fun ed25519() = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /**
     * A new gate is built for each check, with the given key and licence captured by the lambdas.
     */
    private fun refusal(key: String?, licence: String?): String {
        val state = CommercialGate({ key }, { licence }).currentState()
        assertFalse(state.commercialExecutionAllowed)
        assertNull(state.claims)
        return state.reason
    }

    @Test
    fun `no issuer key or no licence refuses`() {
        assertEquals("LICENSE_KEY_MISSING", refusal(null, """{"payload":"e30=","signature":"AA=="}"""))
        // A blank key counts as missing, not as invalid.
        assertEquals("LICENSE_KEY_MISSING", refusal("  ", """{"payload":"e30=","signature":"AA=="}"""))
        assertEquals("LICENSE_MISSING", refusal(issuerPublic, null))
    }

    @Test
    fun `a licence signed by another key refuses without trusting its claims`() {
        // Expired claims, signed by a key that is not the issuer's.
        val claims = """{"licenseId":"l","accountId":"a","tenantId":"t","moduleKeys":[],"entitlementVersion":"1","issuedAtMillis":0,"graceUntilMillis":0}"""
            .encodeToByteArray()
        // The envelope is well formed and correctly signed, but by a newly generated key, so only
        // the signature check can refuse it.
        val forged = """{"payload":"${b64.encodeToString(claims)}","signature":"${signEd25519(ed25519().private, claims)}"}"""
        assertEquals("LICENSE_SIGNATURE_INVALID", refusal(issuerPublic, forged))
    }

    @Test
    fun `a malformed licence or issuer key refuses`() {
        assertEquals("LICENSE_INVALID", refusal(issuerPublic, "not json"))
        assertEquals("LICENSE_INVALID", refusal(issuerPublic, """{"payload":"%%","signature":"AA=="}"""))
        assertEquals("LICENSE_KEY_INVALID", refusal("AAAA", """{"payload":"e30=","signature":"AA=="}"""))
    }
}
