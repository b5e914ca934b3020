/*
 * Generates Ed25519 key pairs for host pairing identities and returns their metadata without
 * touching the database. The private key goes, Base64-encoded, into the secure store, and the
 * reference that comes back is kept in the metadata. The public key, and a fingerprint derived
 * from it, go into the metadata as Base64, and the caller must persist that metadata.
 */
package app.host.remote.crypto

import app.host.security.SecureCredentialStore
import app.shared.contracts.http.RemoteHostIdentityMetadata
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.datetime.Clock

/**
 * Host pairing identity.
 *
 * Private key is persisted via [SecureCredentialStore].
 * Public key is stored in [RemoteHostIdentityMetadata].
 */
class RemoteHostIdentityBase(
    private val secureStore: SecureCredentialStore,
    private val clock: Clock = Clock.System,
) {
    /**
     * Stores the private key under a per-host alias. Its encoded forms are X.509 for the public
     * key and PKCS#8 for the private key.
     */
    fun generate(hostId: String): RemoteHostIdentityMetadata {
        val kpg = KeyPairGenerator.getInstance("Ed25519")
        val pair = kpg.generateKeyPair()
        val publicB64 = Base64.getEncoder().encodeToString(pair.public.encoded)
        val privateB64 = Base64.getEncoder().encodeToString(pair.private.encoded)
        val ref = secureStore.store("colter-host-identity-$hostId", privateB64)

        return RemoteHostIdentityMetadata(
            hostId = hostId,
            publicIdentityKey = publicB64,
            signatureAlgorithm = "Ed25519",
            keyVersion = 1,
            fingerprint = ed25519Fingerprint(publicB64),
            created = clock.now(),
            rotatedAt = null,
            secureStoreRef = ref,
        )
    }

    /**
     * The new key's alias carries the next version number, so version 1 rotates to an alias ending
     * in -v2. The old key is removed only after the new one is stored.
     */
    fun rotate(current: RemoteHostIdentityMetadata, hostId: String): RemoteHostIdentityMetadata {
        val kpg = KeyPairGenerator.getInstance("Ed25519")
        val pair = kpg.generateKeyPair()
        val publicB64 = Base64.getEncoder().encodeToString(pair.public.encoded)
        val privateB64 = Base64.getEncoder().encodeToString(pair.private.encoded)

        val ref = secureStore.store(
            "colter-host-identity-$hostId-v${current.keyVersion + 1}",
            privateB64,
        )
        // Delete old private key
        secureStore.remove(current.secureStoreRef)

        return RemoteHostIdentityMetadata(
            hostId = hostId,
            publicIdentityKey = publicB64,
            signatureAlgorithm = "Ed25519",
            keyVersion = current.keyVersion + 1,
            fingerprint = ed25519Fingerprint(publicB64),
            created = current.created,
            rotatedAt = clock.now(),
            secureStoreRef = ref,
        )
    }
}
