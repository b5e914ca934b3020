/*
 * Covers four security pieces, each test with a fresh database: the hash-chained audit log, the
 * prompt secret check, tenant resolution from memberships, and the tenant allow-list guard. The
 * audit tests write rows through SecurityAuditService and also through raw SQL. This shows that
 * verifyChain notices an edited row and that reconcileAtStartup links a row inserted without a
 * hash. The tenant tests seed a repository and check which denial reason each mismatch produces.
 */
package app.host.security

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason
import app.shared.domain.TenantMembership
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.io.TempDir

class SecurityTest {
    @TempDir lateinit var dir: Path

    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }

    @AfterTest fun close() = db.close()

    @Test
    fun `audit events are read back per tenant, newest first, and an edited row breaks the chain`() {
        val audit = SecurityAuditService(db)
        audit.record(SecurityAuditType.LOGIN, "t1", actor = "u1", result = AuditResult.SUCCESS, reason = "first")
        audit.record(SecurityAuditType.TENANT_ACCESS, "t2", actor = "u2", result = AuditResult.DENIED, reason = "other")
        audit.record(SecurityAuditType.POLICY_DENIAL, "t1", actor = "u1", result = AuditResult.DENIED, reason = "second")

        // Only t1's two rows come back, newest first, and the t2 row written between them is left
        // out.
        assertEquals(listOf("second", "first"), audit.listForTenant("t1").map { it.detail })
        assertTrue(audit.verifyChain())
        // Rewriting one detail directly in the table, outside the service, must make chain
        // verification fail.
        db.execute("UPDATE security_audit_event SET detail = 'rewritten' WHERE detail = 'first'")
        assertFalse(audit.verifyChain())
    }

    @Test
    fun `a row written without a hash between sealed rows is linked in sequence order at start-up`() {
        val audit = SecurityAuditService(db)
        audit.record(SecurityAuditType.LOGIN, "t1", actor = "u1", result = AuditResult.SUCCESS, reason = "first")
        // This row is inserted with no hash set, between two rows the service sealed.
        db.execute(
            "INSERT INTO security_audit_event(event_type, tenant_id, user_id, result, detail, recorded_at) " +
                "VALUES('LOGIN', 't1', 'u2', 'SUCCESS', 'older build', '2024-01-01T00:00:00Z')",
        )
        audit.record(SecurityAuditType.LOGIN, "t1", actor = "u1", result = AuditResult.SUCCESS, reason = "second")

        // Reconciliation runs with an empty map, and afterwards the whole chain verifies.
        audit.reconcileAtStartup(emptyMap())
        assertTrue(audit.verifyChain())
        // The listing follows sequence order, not recorded_at: the inserted row carries an earlier
        // timestamp yet sits between first and second.
        assertEquals(listOf("second", "older build", "first"), audit.listForTenant("t1").map { it.detail })
        // Reconciliation records its own event under the tenant _platform, counting the one row it
        // sealed.
        assertEquals("start-up reconciliation sealed 1 event(s)", audit.listForTenant("_platform").single().detail)
    }

    @Test
    fun `a prompt carrying a secret is refused without echoing it`() {
        SecretScrubGuard.requireClear("Summarise the password policy for the board.")
        val key = "AKIA" + "ABCDEFGHIJKLMNOP"
        val refused = assertFailsWith<SecretInPromptException> { SecretScrubGuard.requireClear("deploy with $key please") }
        // The refusal message must not repeat the key it caught.
        assertFalse(key in refused.message.orEmpty())
        // A quoted assignment to client_secret is caught too, not only key-shaped tokens.
        assertFailsWith<SecretInPromptException> { SecretScrubGuard.requireClear("client_secret = \"s3cr3t-value-123\"") }
    }

    @Test
    fun `a member of one tenant cannot resolve another tenant`() {
        val repo = TenantMembershipRepository(db)
        val now = Clock.System.now()
        listOf("tenant-a", "tenant-b").forEach { repo.upsertTenant(ProvisionedTenant(it, it, "entra-1", now, ProvisionedTenantStatus.ACTIVE)) }
        repo.upsertMembership(
            TenantMembership("user-1", "tenant-a", listOf(HumanRole.OWNER), MembershipStatus.ACTIVE, AutoLevel.L0_OBSERVE, now, now, null, "admin"),
        )
        val resolver = ProductionTenantResolver(repo)
        // user-1 is an active member of tenant-a only, and both tenants are linked to entra-1.
        assertIs<TenantContextResolution.Resolved>(resolver.resolve("user-1", "entra-1", "tenant-a"))
        // Asking for tenant-b with the matching entra id fails because there is no membership.
        assertEquals(TenantDenialReason.NO_MEMBERSHIP, assertIs<TenantContextResolution.Denied>(resolver.resolve("user-1", "entra-1", "tenant-b")).reason)
        // Asking for the tenant the user belongs to, but with a different entra id, is denied as a
        // mismatch, so the id is checked as well as membership.
        assertEquals(TenantDenialReason.ENTRA_TENANT_MISMATCH, assertIs<TenantContextResolution.Denied>(resolver.resolve("user-1", "entra-2", "tenant-a")).reason)
    }

    @Test
    fun `a denied organisation's tenancy is refused even when allow-listed`() {
        // Both tenant names are on the allow-list, and sub-1 is the only allowed subscription. The
        // first argument is a file under the temp directory.
        val guard = AzureContextGuard(dir.resolve(".azure-colter").toFile(), setOf("ERoad-Tenant", "colter-tenant"), setOf("sub-1"))
        // This name is allow-listed yet still expected to be Denied, so the guard refuses it on
        // grounds beyond the allow-list.
        assertIs<AzureContextGuard.Result.Denied>(guard.authorize("ERoad-Tenant", "sub-1"))
        // A tenant missing from the allow-list is denied.
        assertIs<AzureContextGuard.Result.Denied>(guard.authorize("other-tenant", "sub-1"))
        // Surrounding spaces are trimmed before matching, so this resolves to an allow-listed name
        // and is Allowed.
        assertIs<AzureContextGuard.Result.Allowed>(guard.authorize(" colter-tenant ", "sub-1"))
    }
}
