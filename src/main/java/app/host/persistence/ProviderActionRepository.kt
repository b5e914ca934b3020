/*
 * Configures providers idempotently. configureProvider runs in order: replay check,
 * duplicate-label check, credential store with read-back, then one transaction that re-checks
 * replay, writes the provider through ProviderRepository, reads it back and records the action
 * with its serialized result. Every failure path after the credential is stored deletes it on a
 * best-effort basis. completeProviderCredentialRemoval separately upserts a removal record keyed
 * by storage key.
 */
package app.host.persistence

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.sql.Connection
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Idempotent provider mutations. A configure request is keyed by its idempotency key: the key, the
 * request fingerprint and the stored response live in provider_action, so a replay answers the
 * same and a reused key with another request is refused.
 */
class ProviderActionRepository(private val db: Database) {
    /**
     * The same Json settings decode result_json on replay as encode it here.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Provider rows are written and read through ProviderRepository on the same Database.
     */
    private val providers = ProviderRepository(db)

    /**
     * Creates a provider. The credential is written to the secure store before the row, checked by
     * reading it back, and deleted again when the row cannot be written.
     */
    fun configureProvider(
        idempotencyKey: String,
        actionFingerprint: String,
        type: ProviderType,
        label: String,
        endpoint: String?,
        executionLocation: ExecutionLocation,
        privacyClassification: PrivacyClassification,
        enabled: Boolean,
        credential: String?,
        deploymentName: String?,
        credentialNamespace: String,
        lookupSecret: (String) -> String?,
        storeSecret: (String, String) -> Any?,
        deleteSecret: (String) -> Any?,
    ): ProviderMutationPersistenceResult {
        // A replay or conflict answers before the label check or the secret store is touched.
        db.withConnection { c -> replay(c, idempotencyKey, actionFingerprint) }?.let { return it }
        // The label check runs on its own connection, outside the later transaction.
        val duplicate = db.withConnection { c ->
            c.prepareStatement("SELECT 1 FROM provider_config WHERE label = ?").use { ps ->
                ps.setString(1, label); ps.executeQuery().use { it.next() }
            }
        }
        // Returned before any credential is stored, so nothing needs cleanup.
        if (duplicate) return ProviderMutationPersistenceResult.Failure("STATE_CONFLICT", "a provider with this label already exists")

        // The provider id is fresh on each call and doubles as the secret store key.
        val providerId = "provider-${UUID.randomUUID()}"
        // Without a credential nothing is stored, and credentialRef below stays null.
        if (credential != null) {
            storeSecret(providerId, credential)
            // A mismatch triggers a delete whose own failure is swallowed by runCatching, so the
            // read-back failure is still returned.
            if (lookupSecret(providerId) != credential) {
                runCatching { deleteSecret(providerId) }
                return ProviderMutationPersistenceResult.Failure("SECURE_CREDENTIAL_STORE_UNAVAILABLE", "stored provider credential could not be read back")
            }
        }
        // The reference is "namespace/providerId", e.g. "ns/provider-<uuid>".
        val credentialRef = credential?.let { "$credentialNamespace/$providerId" }
        // Any exception from the transaction reaches the catch below.
        return try {
            // Provider write, read-back and action insert commit together.
            db.transaction { c ->
                // A concurrent request with the same key may have landed since the first check.
                replay(c, idempotencyKey, actionFingerprint)?.let { raced ->
                    if (credential != null) runCatching { deleteSecret(providerId) }
                    // The raced action refers to another provider id, so the secret stored for
                    // this id is removed before returning that result.
                    return@transaction raced
                }
                // Inserts the row under the new providerId with the credential reference built
                // above.
                providers.upsertProvider(providerId, type, label, endpoint, executionLocation, privacyClassification, enabled, credentialRef, deploymentName)
                // checkNotNull throws when the provider cannot be read back; the catch then
                // deletes the secret and rethrows.
                val stored = ProviderMutationPersistenceResult.Configured(providerId, checkNotNull(providers.provider(providerId)))
                // result_json holds only the Configured value; replay wraps it in Ok with replayed
                // = true.
                c.prepareStatement(
                    "INSERT INTO provider_action(idempotency_key, action_type, fingerprint, provider_id, result_json, created_at) VALUES(?,?,?,?,?,?)",
                ).use { ps ->
                    ps.setString(1, idempotencyKey); ps.setString(2, "CONFIGURE"); ps.setString(3, actionFingerprint)
                    ps.setString(4, providerId)
                    ps.setString(5, json.encodeToString(ProviderMutationPersistenceResult.Configured.serializer(), stored))
                    ps.setString(6, Clock.System.now().toString())
                    ps.executeUpdate()
                }
                // A first-time success is marked replayed = false.
                ProviderMutationPersistenceResult.Ok(stored, replayed = false)
            }
        } catch (failure: Exception) {
            // Cleanup is best-effort and the original exception is rethrown unchanged.
            if (credential != null) runCatching { deleteSecret(providerId) }
            throw failure
        }
    }

    /** Records that the credential under [storageKey] was removed from the secure store. */
    fun completeProviderCredentialRemoval(storageKey: String, credentialRef: String) = db.transaction { c ->
        val now = Clock.System.now().toString()
        // Updates the record by storage key first; its row count decides whether an insert
        // follows.
        val updated = c.prepareStatement(
            "UPDATE provider_credential_removal SET credential_ref = ?, completed_at = ? WHERE storage_key = ?",
        ).use { ps -> ps.setString(1, credentialRef); ps.setString(2, now); ps.setString(3, storageKey); ps.executeUpdate() }
        // No row for this key yet, so one is inserted with the same completion time.
        if (updated == 0) {
            c.prepareStatement(
                "INSERT INTO provider_credential_removal(storage_key, credential_ref, completed_at) VALUES(?,?,?)",
            ).use { ps -> ps.setString(1, storageKey); ps.setString(2, credentialRef); ps.setString(3, now); ps.executeUpdate() }
        }
    }

    /**
     * Returns null for an unused key, a conflict when the fingerprint differs, and otherwise the
     * stored result as a replay.
     */
    private fun replay(c: Connection, idempotencyKey: String, fingerprint: String): ProviderMutationPersistenceResult? =
        c.prepareStatement("SELECT fingerprint, result_json FROM provider_action WHERE idempotency_key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            ps.executeQuery().use { rs ->
                when {
                    // No action row means the request is new.
                    !rs.next() -> null
                    // The same key with a different fingerprint is refused rather than replayed.
                    rs.getString(1) != fingerprint -> ProviderMutationPersistenceResult.IdempotencyConflict
                    else -> ProviderMutationPersistenceResult.Ok(
                        json.decodeFromString(ProviderMutationPersistenceResult.Configured.serializer(), rs.getString(2)),
                        replayed = true,
                    )
                }
            }
        }
}
