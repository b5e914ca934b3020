/*
 * Checks that DeliveryAuthority.requireAction lets an action through only when tenant, actor,
 * mandate, autonomy ceiling and approval list all allow it. Each kind of refusal is an
 * IllegalArgumentException whose message holds its own fragment.
 */
package app.host.delivery

import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DeliveryAuthorityTest {
    @Test
    fun `an action passes only for its own tenant and actor, inside the mandate, under the autonomy ceiling and without a required approval`() {
        val authority = DeliveryAuthority(
            "t1", "worker", "operator", "mandate-1", autonomyLevel = 3,
            actions = setOf("READ", "PLAN", "IMPLEMENT", "TEST", "COMMIT"), approvalRequiredActions = setOf("TEST"),
        )
        // IMPLEMENT is in the action set, is not approval-gated, and names tenant t1 and actor
        // worker, so this call must not throw.
        authority.requireAction("IMPLEMENT", "t1", "worker")
        fun denied(action: String, tenant: String = "t1", actor: String = "worker") =
            assertFailsWith<IllegalArgumentException> { authority.requireAction(action, tenant, actor) }.message.orEmpty()

        assertTrue("Cross-tenant" in denied("READ", tenant = "t2"))
        // A mismatched actor on the right tenant is reported with the same Cross-tenant message as
        // a wrong tenant.
        assertTrue("Cross-tenant" in denied("READ", actor = "operator"))
        assertTrue("outside the operator mandate" in denied("PUSH_FEATURE_BRANCH"))
        assertTrue("Autonomy ceiling" in denied("COMMIT"))
        assertTrue("approval required" in denied("TEST"))
        // Construction is refused outright when the second and third arguments name the same
        // party.
        assertFailsWith<IllegalArgumentException> { DeliveryAuthority("t1", "worker", "worker", "mandate-1") }
    }
}
