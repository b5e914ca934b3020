/*
 * Keeps one Ed25519 pairing identity per host, with public metadata in the remote_host_identity
 * table and the private key in the secure credential store under the reference saved in that row.
 * ensureOrCreate and rotate have RemoteHostIdentityBase produce the key material, then upsert the
 * result with persistIdentity. Every read accessor queries the row again through loadMetadata, so
 * no state is cached and each call hits the database.
 */
package app.host.remote.crypto

import app.host.persistence.Database
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHostIdentityMetadata
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Host-side device identity for remote pairing.
 *
 * Generated on first use; private key delegated to [SecureCredentialStore].
 * The Colter wrapper around [RemoteHostIdentityBase] that wires in
 * [SecureCredentialStore] for persistence and provides pairing-specific methods.
 */
class RemoteHostIdentity(
    private val secureStore: SecureCredentialStore,
    private val database: Database,
    private val clock: Clock = Clock.System,
) {
    /**
     * Shares this class's secure store and clock, so the timestamps it puts into metadata come
     * from the same clock that persistIdentity uses for updated_at.
     */
    private val base = RemoteHostIdentityBase(secureStore, clock)

    /**
     * Returns the stored identity unchanged when one exists, so repeat calls never replace keys;
     * only a host with no row gets a new version-1 identity.
     */
    fun ensureOrCreate(hostId: String): RemoteHostIdentityMetadata {
        val existing = loadMetadata(hostId)
        if (existing != null) return existing
        val newIdentity = base.generate(hostId)
        persistIdentity(newIdentity)
        return newIdentity
    }

    /**
     * Returns null when no row matches. Timestamps are parsed from the ISO strings that
     * persistIdentity writes with Instant.toString, and a NULL rotated_at stays null.
     */
    fun loadMetadata(hostId: String): RemoteHostIdentityMetadata? =
        database.withConnection { c ->
            c.prepareStatement(
                "SELECT host_id, public_identity_key, signature_algorithm, key_version, fingerprint, " +
                "secure_store_ref, created_at, rotated_at FROM remote_host_identity WHERE host_id = ?",
            ).use { ps ->
                ps.setString(1, hostId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return@withConnection null
                    RemoteHostIdentityMetadata(
                        hostId = rs.getString("host_id"),
                        publicIdentityKey = rs.getString("public_identity_key"),
                        signatureAlgorithm = rs.getString("signature_algorithm"),
                        keyVersion = rs.getInt("key_version"),
                        fingerprint = rs.getString("fingerprint"),
                        created = Instant.parse(rs.getString("created_at")),
                        rotatedAt = rs.getString("rotated_at")?.let { Instant.parse(it) },
                        secureStoreRef = rs.getString("secure_store_ref"),
                    )
                }
            }
        }

    /**
     * Returns null when either the row or the stored secret is missing; otherwise it decodes the
     * Base64 PKCS#8 bytes saved by RemoteHostIdentityBase and rebuilds the Ed25519 key.
     */
    fun loadPrivateKey(hostId: String): PrivateKey? {
        val metadata = loadMetadata(hostId) ?: return null
        val privateB64 = secureStore.retrieve(metadata.secureStoreRef) ?: return null
        return KeyFactory.getInstance("Ed25519").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateB64)),
        )
    }

    fun loadPublic(hostId: String): String? {
        return loadMetadata(hostId)?.publicIdentityKey
    }

    fun credentialVersion(hostId: String): Int {
        // Falls back to 1 when no row exists, the same version that a newly generated identity
        // starts at.
        return loadMetadata(hostId)?.keyVersion ?: 1
    }

    fun fingerprint(hostId: String): String? {
        return loadMetadata(hostId)?.fingerprint
    }

    /**
     * Throws IllegalStateException when the host has no identity, so ensureOrCreate must run
     * first. The base stores the new private key and removes the old one before this row is
     * updated.
     */
    fun rotate(hostId: String): RemoteHostIdentityMetadata {
        val current = loadMetadata(hostId) ?: error("no host identity for $hostId")
        val newIdentity = base.rotate(current, hostId)
        persistIdentity(newIdentity)
        return newIdentity
    }

    /**
     * Upserts on host_id, so id and created_at keep their first-insert values while the other
     * columns are replaced. Rotation therefore keeps the original creation time, and updated_at
     * always takes the current clock time.
     */
    private fun persistIdentity(metadata: RemoteHostIdentityMetadata) {
        database.withConnection { c ->
            val now = clock.now()
            c.prepareStatement(
                """
                INSERT INTO remote_host_identity(
                    id, host_id, public_identity_key, signature_algorithm, key_version,
                    fingerprint, secure_store_ref, created_at, rotated_at, updated_at
                ) VALUES(?,?,?,?,?,?,?,?,?,?)
                ON CONFLICT(host_id) DO UPDATE SET
                    public_identity_key = excluded.public_identity_key,
                    signature_algorithm = excluded.signature_algorithm,
                    key_version = excluded.key_version,
                    fingerprint = excluded.fingerprint,
                    secure_store_ref = excluded.secure_store_ref,
                    rotated_at = excluded.rotated_at,
                    updated_at = excluded.updated_at
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, "host-identity-${metadata.hostId}")
                ps.setString(2, metadata.hostId)
                ps.setString(3, metadata.publicIdentityKey)
                ps.setString(4, metadata.signatureAlgorithm)
                ps.setInt(5, metadata.keyVersion)
                ps.setString(6, metadata.fingerprint)
                ps.setString(7, metadata.secureStoreRef)
                ps.setString(8, metadata.created.toString())
                // A null value is written as SQL NULL for an identity that has never been rotated.
                ps.setString(9, metadata.rotatedAt?.toString())
                ps.setString(10, now.toString())
                ps.executeUpdate()
            }
        }
    }
}
