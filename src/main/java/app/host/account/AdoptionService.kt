/*
 * Records a one-time mapping from a local tenant to an account and cloud tenant, guarded by a
 * backup and repeated verification. adopt first checks for an existing mapping, then takes a
 * backup. Inside one transaction it checks again, inserts the row, reads it back and runs the
 * optional test hook. After commit it reads the mapping once more. An existing row is never
 * overwritten: matching values give AlreadyAdopted and differing ones give Conflict. Every failed
 * check throws, and a throw inside the transaction rolls the insert back.
 */
package app.host.account

import app.host.backup.BackupService
import app.host.persistence.Database
import kotlinx.datetime.Clock
import java.sql.Connection

class AdoptionService(
    private val database: Database,
    private val backupService: BackupService,
    private val clock: () -> String = { Clock.System.now().toString() },
    private val afterInsertForTesting: ((Connection) -> Unit)? = null,
) : LocalWorkspaceAdopter {
    override fun adopt(
        localTenantId: String,
        accountId: String,
        cloudTenantId: String,
    ): AdoptionResult {
        require(localTenantId.isNotBlank()) { "localTenantId is required" }
        require(accountId.isNotBlank()) { "accountId is required" }
        require(cloudTenantId.isNotBlank()) { "cloudTenantId is required" }

        // Fast path with no backup and no transaction: a mapping that already exists is reported
        // as it stands.
        mappingFor(localTenantId)?.let { return resolve(it, accountId, cloudTenantId) }

        // The backup is taken before the transaction opens, so if it throws, no mapping is
        // written; its id is carried into the Adopted result.
        val validBackup = backupService.createBackup()
        val result =
            database.withConnection { connection ->
                transaction(connection) {
                    // The mapping is checked again inside the transaction because it may have been
                    // written since the first check; if a row is found, the insert is skipped.
                    mappingFor(connection, localTenantId)?.let { existing ->
                        resolve(existing, accountId, cloudTenantId)?.let { return@transaction it }
                    }
                    insertAndVerify(
                        connection = connection,
                        localTenantId = localTenantId,
                        accountId = accountId,
                        cloudTenantId = cloudTenantId,
                        backupId = validBackup.backupId,
                    )
                }
            }
        // Only a new adoption is read again, through a separate connection, to confirm that the
        // committed row equals the returned mapping; results for existing mappings are returned
        // unchanged.
        if (result is AdoptionResult.Adopted) {
            val persisted = mappingFor(localTenantId) ?: error("adoption mapping was not persisted")
            check(persisted == result.mapping) { "adoption mapping verification failed" }
        }
        return result
    }

    fun mappingFor(localTenantId: String): LocalTenantMap? =
        if (localTenantId.isBlank()) {
            null
        } else {
            database.withConnection { connection -> mappingFor(connection, localTenantId) }
        }

    override fun unadoptOnSignOut() {
        // The mapping is intentionally kept on sign-out.
    }

    private fun insertAndVerify(
        connection: Connection,
        localTenantId: String,
        accountId: String,
        cloudTenantId: String,
        backupId: String,
    ): AdoptionResult.Adopted {
        val mapping =
            LocalTenantMap(
                localTenantId = localTenantId,
                accountId = accountId,
                cloudTenantId = cloudTenantId,
                mappedAt = clock(),
            )
        connection.prepareStatement(
            """
            INSERT INTO local_tenant_map(local_tenant_id, account_id, cloud_tenant_id, mapped_at)
            VALUES(?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, mapping.localTenantId)
            statement.setString(2, mapping.accountId)
            statement.setString(3, mapping.cloudTenantId)
            statement.setString(4, mapping.mappedAt)
            // Exactly one row must be affected; any other count throws, and the surrounding
            // transaction rolls back.
            check(statement.executeUpdate() == 1) { "adoption mapping was not inserted" }
        }
        // Reading back inside the same transaction confirms that the stored values, including the
        // mappedAt timestamp from clock, equal the mapping that was built.
        val written = checkNotNull(mappingFor(connection, localTenantId)) { "adoption mapping readback failed" }
        check(written == mapping) { "adoption mapping readback did not match requested values" }
        // The hook runs after the readback but before commit, so an exception from it rolls the
        // insert back.
        afterInsertForTesting?.invoke(connection)
        return AdoptionResult.Adopted(mapping, backupId)
    }

    private fun mappingFor(
        connection: Connection,
        localTenantId: String,
    ): LocalTenantMap? =
        connection.prepareStatement(
            """
            SELECT local_tenant_id, account_id, cloud_tenant_id, mapped_at
            FROM local_tenant_map
            WHERE local_tenant_id = ?
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, localTenantId)
            // Only the first matching row is read, and no row gives null.
            statement.executeQuery().use { result ->
                if (!result.next()) {
                    null
                } else {
                    LocalTenantMap(
                        localTenantId = result.getString("local_tenant_id"),
                        accountId = result.getString("account_id"),
                        cloudTenantId = result.getString("cloud_tenant_id"),
                        mappedAt = result.getString("mapped_at"),
                    )
                }
            }
        }

    // Both the account and the cloud tenant must match. For example, an existing row with account
    // a and cloud tenant c gives AlreadyAdopted for a/c and Conflict for a/d or b/c.
    private fun resolve(
        existing: LocalTenantMap,
        requestedAccountId: String,
        requestedCloudTenantId: String,
    ): AdoptionResult =
        if (existing.accountId == requestedAccountId && existing.cloudTenantId == requestedCloudTenantId) {
            AdoptionResult.AlreadyAdopted(existing)
        } else {
            AdoptionResult.Conflict(existing)
        }

    private fun <T> transaction(
        connection: Connection,
        block: () -> T,
    ): T {
        // The caller's auto-commit setting is saved and restored in finally, so the connection
        // leaves in the state it arrived in.
        val originalAutoCommit = connection.autoCommit
        connection.autoCommit = false
        return try {
            block().also { connection.commit() }
        } catch (failure: Throwable) {
            // A failure during rollback is swallowed so that the original failure is the one
            // rethrown.
            runCatching { connection.rollback() }
            throw failure
        } finally {
            connection.autoCommit = originalAutoCommit
        }
    }
}
