/*
 * Answers a diagnostic request about the host's signing identity. It reads the registration stored
 * under "DEFAULT" and replies 404 with an error body when there is none. Otherwise it reports the
 * stored public key, its fingerprint, the credential version and whether the credential store is
 * keychain-backed.
 */
package app.host.remote

import app.host.remote.crypto.ed25519Fingerprint
import app.host.security.DefaultKeychainStore
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondHostIdentity(runtime: RemoteRuntime) {
    val registration = runtime.repository.getHostRegistration("DEFAULT")
    if (registration == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("NOT_FOUND", "no registration"))
        return
    }
    val publicKeyB64 = runtime.hostIdentity.loadPublic(registration.hostId)
    // With no stored public key, the fingerprint stays null and publicKeyAvailable reports false.
    val fingerprint = publicKeyB64?.let { ed25519Fingerprint(it) }
    call.respond(
        HostIdentityDiagnostic(
            hostId = registration.hostId,
            publicKeyAvailable = publicKeyB64 != null,
            publicKeyB64 = publicKeyB64,
            fingerprint = fingerprint,
            keyVersion = runtime.hostIdentity.credentialVersion(registration.hostId),
            secureStoreBacked = (runtime.secureCredentialStore as? DefaultKeychainStore)?.isKeychainBacked() == true,
            protocolVersion = "colter-remote-handshake-v1",
        ),
    )
}
