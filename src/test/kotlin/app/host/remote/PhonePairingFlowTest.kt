/*
 * Runs a phone's full remote path against the pairing module, with a fake model server and a
 * loopback control plane. The test creates an agent through the program's API, then wires a
 * RemoteRuntime over HostRuntime's database and services. The phone then trades the manual code
 * for a payload, registers its Ed25519 key, completes the three-stage handshake, and sends sealed,
 * signed operations. Each operation is encrypted with the derived session keys and posted with a
 * device-signed request proof. The reply is decrypted and its ids are checked.
 * PairingServerState.port and the runtimes are shared state, so they are set before the flow and
 * restored or shut down in finally.
 */
package app.host.remote

import app.host.HostRuntime
import app.host.PairingServerState
import app.host.RemoteSessionLookupRef
import app.host.conversation.ConversationExecutionService
import app.host.createLocalAgent
import app.host.freshAgentRuntime
import app.host.hostApp
import app.host.json
import app.host.module.auth.KtorHttpExecutor
import app.host.pairingModule
import app.host.postJson
import app.host.remote.crypto.RemoteHandshakeTranscript
import app.host.remote.crypto.RemoteKeyParty
import app.host.remote.crypto.RemoteSessionKeySet
import app.host.remote.crypto.computeKeyConfirmation
import app.host.remote.crypto.decodeEd25519Public
import app.host.remote.crypto.decodeX25519Public
import app.host.remote.crypto.deriveSessionKeys
import app.host.remote.crypto.ed25519Fingerprint
import app.host.remote.crypto.signEd25519
import app.host.remote.crypto.verifyEd25519
import app.host.remote.ops.RemoteOperationDispatcher
import app.host.security.DefaultKeychainStore
import app.host.unique
import app.host.withFakeOllama
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.LanRequestProof
import app.shared.contracts.http.LanRequestProofTranscript
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.PairingDeviceProofTranscript
import app.shared.contracts.http.PairingDeviceRegistrationRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.RemoteCustomerCredentials
import app.shared.contracts.http.RemoteHandshakeAccepted
import app.shared.contracts.http.RemoteHandshakeConfirmation
import app.shared.contracts.http.RemoteHandshakeInitiation
import app.shared.contracts.http.RemoteHandshakeResponse
import app.shared.contracts.http.RemoteOperationRequestDto
import app.shared.contracts.http.RemoteOperationResponseDto
import app.shared.contracts.http.RemoteSessionCapabilities
import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteFrameType
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assumptions.assumeTrue

// A phone pairs with the desktop's pairing listener by manual code, completes the LAN handshake,
// and then runs sealed customer operations over /api/remote/operations.
class PhonePairingFlowTest {
    /**
     * Unknown keys are ignored so host responses may carry fields the test does not read;
     * encodeDefaults sends default-valued fields too, and sealed types are tagged with "kind".
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }
    private val b64 = Base64.getEncoder()
    private val random = SecureRandom()
    // A fresh customer account and tenant per run, so its inbox holds only what this phone creates.
    private val account = unique("acct")
    /**
     * The fake control plane returns this account and echoes this tenant from its query, so the
     * test can compare both with the context of an operation response.
     */
    private val tenant = unique("tenant")

    @Test
    fun `a phone pairs by manual code, completes the LAN handshake and gets an agent reply over sealed operations`() =
        withFakeOllama { modelEndpoint -> withFakeControlPlane { controlPlane ->
            // The pairing payload names the desktop's LAN address; a machine without one cannot pair.
            assumeTrue(LanAddress.firstIPv4() != null, "no LAN IPv4 address on this machine")
            // The agent is created through a separate host app before the remote runtime exists;
            // the phone later names this id as the conversation participant.
            val agentId = desktopAgent(modelEndpoint)
            // The dispatcher below uses this runtime, which answers with the fake model, and
            // finally shuts it down and joins it.
            val agentRuntime = freshAgentRuntime()
            // Wired as HostRuntime.remoteRuntime, over the program's database and services; the identity
            // key goes to a file credential store beside the database (no keychain here), and the
            // customer verifier asks the loopback control plane.
            val store = DefaultKeychainStore(env = mapOf("COLTER_CREDENTIAL_FILE_STORE" to java.io.File(HostRuntime.dataDir, "credential-store").path))
            val runtime = RemoteRuntime(HostRuntime.database, credentialStore = store)
            // Customer checks go to the loopback control plane; host id and workspace id are
            // passed as lambdas, so they are read when a check runs, not at wiring time.
            runtime.configureConversationAuthority(
                RemoteConversationAuthority(
                    RemoteConversationAuthorityClient(controlPlane, KtorHttpExecutor())::verify,
                    RemoteSessionLookupRef(runtime.sessionManager),
                    HostRuntime.remoteConversationRepository,
                    { runtime.hostId },
                    { HostRuntime.conversationRepository.workspaceId() },
                ),
            )
            // A provider lambda rather than a built dispatcher; it combines HostRuntime's services
            // with this test's agent runtime and the runtime's conversation authority.
            runtime.dispatcherProvider = {
                with(HostRuntime) {
                    RemoteOperationDispatcher(
                        conversationService, orchestrationService, sessionService, worktreeService, agentService, skillService,
                        approvalService, commitCheckpointService, mentalThinkingService, permissionService, attachmentService,
                        modelRegistry, modelAssignmentRepository,
                        conversationExecution = ConversationExecutionService(conversationService, agentRuntime, attachmentService, quickChatResponseRuntime),
                        agentRuntime = agentRuntime,
                        quickChatRuntime = quickChatResponseRuntime,
                        executiveChat = executiveChatService,
                        remoteConversations = remoteConversationRepository,
                        customerAuthority = runtime.conversationAuthority,
                    )
                }
            }
            // The port is global state, so the old value is saved here and put back in finally
            // even when the flow fails.
            val previousPort = PairingServerState.port
            // What startPairingListener records once the listener is bound; the payload names it.
            PairingServerState.port = 47_001
            try {
                testApplication {
                    val tokens = PairingTokenIssuer()
                    application { pairingModule(runtime, tokens) }
                    // The manual code comes from the same issuer the module uses, so the listener
                    // will accept it.
                    phoneFlow(client, tokens.credentials().manualCode, agentId)
                }
            } finally {
                PairingServerState.port = previousPort
                // The remote runtime is shut down before the agent runtime is joined, and both run
                // even if an assertion failed.
                runBlocking { runtime.shutdown() }
                agentRuntime.shutdownAndJoin()
            }
        } }

    // The desktop owner adds a local model provider and an agent on it, through the program's API.
    private fun desktopAgent(modelEndpoint: String): String {
        // hostApp takes a block, so the id is captured through a var and returned after the app
        // has finished.
        var agentId = ""
        hostApp { agentId = client.createLocalAgent(modelEndpoint, "Echoer") }
        return agentId
    }

    private suspend fun phoneFlow(client: HttpClient, manualCode: String, agentId: String) {
        // 1. The code the desktop shows is traded for the pairing payload.
        val payloadResponse = client.postJson("/api/pairing/manual", """{"code":"$manualCode"}""")
        assertEquals(HttpStatusCode.OK, payloadResponse.status, payloadResponse.bodyAsText())
        // The payload carries the host id, fingerprint, pairing token and host public key that
        // every later step uses.
        val payload = json.decodeFromString<PairingPayloadDto>(payloadResponse.bodyAsText())

        // 2. The phone registers its long-term Ed25519 key with a proof over the registration.
        val device = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val devicePublic = b64.encodeToString(device.public.encoded)
        val deviceId = unique("phone")
        // The proof is left empty first because the signature covers the request as it stands
        // without one; copy then adds the signature.
        val unsignedRegistration = PairingDeviceRegistrationRequest(
            protocolVersion = 2, hostId = payload.hostId, hostFingerprint = payload.fingerprint, deviceId = deviceId,
            displayName = "Test phone", devicePublicKeyB64 = devicePublic, deviceFingerprint = ed25519Fingerprint(devicePublic),
            deviceCredentialVersion = 1, pairingToken = payload.pairingToken, identityProof = "",
        )
        val registration = unsignedRegistration.copy(
            identityProof = signEd25519(device.private, PairingDeviceProofTranscript.encode(unsignedRegistration)),
        )
        // A non-200 answer prints the body, which holds the host's refusal code.
        val paired = client.postJson("/api/pairing/devices", json.encodeToString(PairingDeviceRegistrationRequest.serializer(), registration))
        assertEquals(HttpStatusCode.OK, paired.status, paired.bodyAsText())

        // 3. Handshake stage 1 and 2: the phone checks the host's proof with the key from the payload.
        val ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val sessionId = unique("session")
        val created = Clock.System.now()
        // The initiation is valid for five minutes from now and carries 32 random bytes as the
        // device nonce; the proof is again filled in after signing.
        val unsignedInitiation = RemoteHandshakeInitiation(
            protocolVersion = PROTOCOL, handshakeId = unique("hs"), sessionId = sessionId, hostRoutingId = payload.hostId,
            deviceRoutingId = deviceId, deviceId = deviceId, deviceCredentialVersion = 1, deviceLongTermPublic = devicePublic,
            deviceEphemeralPublic = b64.encodeToString(ephemeral.public.encoded), deviceNonce = b64.encodeToString(ByteArray(32).also(random::nextBytes)),
            requestedCapabilities = RemoteSessionCapabilities(maxFrameSizeBytes = 65_536, maxBatchSize = 10),
            requestedLifetimeSeconds = 3_600, created = created, expiry = created + 5.minutes, deviceIdentityProof = "",
        )
        // The stage-1 transcript is computed once and reused for the device signature, the stage-2
        // check and key derivation.
        val stage1 = RemoteHandshakeTranscript.stage1(unsignedInitiation)
        val initiation = unsignedInitiation.copy(deviceIdentityProof = signEd25519(device.private, stage1))
        val responded = client.postJson("/api/remote/handshake/initiation", json.encodeToString(RemoteHandshakeInitiation.serializer(), initiation))
        assertEquals(HttpStatusCode.OK, responded.status, responded.bodyAsText())
        val response = json.decodeFromString<RemoteHandshakeResponse>(responded.bodyAsText())
        val stage2 = RemoteHandshakeTranscript.stage2(stage1, response)
        // Recomputing stage 2 on the phone side and matching the host's transcript hash shows both
        // sides saw identical bytes.
        assertEquals(b64.encodeToString(stage2), response.transcriptHash)
        // The host key in the handshake has to be the one learned from the pairing payload;
        // otherwise the proof check below would prove nothing.
        assertEquals(payload.publicKeyB64, response.hostLongTermPublic)
        assertTrue(verifyEd25519(decodeEd25519Public(payload.publicKeyB64), response.identityProof, stage2))
        // The phone's ephemeral private key combined with the host's ephemeral public key gives
        // the shared secret both sides should hold.
        val shared = KeyAgreement.getInstance("X25519").run {
            init(ephemeral.private); doPhase(decodeX25519Public(response.hostEphemeralPublic), true); generateSecret()
        }
        // Keys are derived from the shared secret together with the session id, protocol string,
        // stage-1 transcript and credential version 1.
        val keys = deriveSessionKeys(sessionId, PROTOCOL, shared, stage1, 1, "phone")
        // Matching the host's confirmation shows the host derived the same keys; a mismatch here
        // would fail the test before any session opens.
        assertEquals(computeKeyConfirmation(keys, stage2, RemoteKeyParty.HOST), response.keyConfirmation)

        // 4. Stage 3: the phone confirms its keys; the host opens a LAN session.
        val confirmation = RemoteHandshakeConfirmation(
            protocolVersion = PROTOCOL, handshakeId = initiation.handshakeId, sessionId = sessionId,
            transcriptHash = response.transcriptHash, deviceKeyConfirmation = computeKeyConfirmation(keys, stage2, RemoteKeyParty.DEVICE),
            deviceSequenceStart = response.deviceSequenceStart, created = Clock.System.now(),
        )
        val confirmed = client.postJson("/api/remote/handshake/confirmation", json.encodeToString(RemoteHandshakeConfirmation.serializer(), confirmation))
        assertEquals(HttpStatusCode.OK, confirmed.status, confirmed.bodyAsText())
        assertEquals(sessionId, json.decodeFromString<RemoteHandshakeAccepted>(confirmed.bodyAsText()).sessionId)

        // 5. Sealed customer operations: create a conversation, post to it, then read the inbox and history.
        val phone = Phone(client, keys, sessionId, payload.hostId, deviceId, device.private)
        val createKey = unique("create")
        // The same idempotency key appears both inside the request body and on the operation
        // envelope.
        val createdConversation = phone.call(
            "POST", "/api/conversations",
            json.encodeToString(CreateConversationRequest.serializer(), CreateConversationRequest(createKey, ConversationType.DIRECT, "From the phone", listOf(agentId))),
            createKey,
        )
        assertEquals(200, createdConversation.status, createdConversation.toString())
        val conversationId = createdConversation.body(CreateConversationResponse.serializer()).conversationId
        // The context in the answer comes from the fake control plane, tying the conversation to
        // this run's account and tenant.
        assertEquals(account to tenant, createdConversation.context?.accountId to createdConversation.context?.tenantId)

        val postKey = unique("post")
        val posted = phone.call(
            "POST", "/api/conversations/$conversationId/messages",
            json.encodeToString(PostMessageRequest.serializer(), PostMessageRequest(conversationId, "Hello from the phone", postKey)),
            postKey,
        )
        assertEquals(200, posted.status, posted.toString())

        // Read operations send no body but still need an idempotency key.
        val inbox = phone.call("GET", "/api/conversations", null, unique("list"))
        assertEquals(200, inbox.status, inbox.toString())
        // The customer's inbox holds its own conversation only, none of the desktop's.
        assertEquals(listOf(conversationId), inbox.body(ListSerializer(ConversationDto.serializer())).map { it.id })

        // The agent's reply streams in the background; the phone reads the history until it is complete.
        val deadline = System.currentTimeMillis() + 10_000
        var history: List<MessageDto> = emptyList()
        // The loop ends once any message by the agent has non-empty text, or when the deadline
        // passes.
        while (history.none { it.authorId == agentId && it.body.isNotEmpty() } && System.currentTimeMillis() < deadline) {
            delay(100)
            val read = phone.call("GET", "/api/conversations/$conversationId/messages", null, unique("history"))
            assertEquals(200, read.status, read.toString())
            history = read.body(ListSerializer(MessageDto.serializer()))
        }
        assertTrue(history.any { it.body == "Hello from the phone" }, history.toString())
        val reply = history.firstOrNull { it.authorId == agentId && it.body.isNotEmpty() }
        // The reply must start with "Echo: " and include the posted text; a missing reply after
        // the deadline fails here and prints the history.
        assertTrue(reply != null && reply.body.startsWith("Echo: ") && "Hello from the phone" in reply.body, history.toString())
    }

    /**
     * Decodes an operation's JSON body; bodyJson!! throws if the host answered without one.
     */
    private fun <T> RemoteOperationResponseDto.body(serializer: KSerializer<T>): T = json.decodeFromString(serializer, bodyJson!!)

    // The phone's side of the LAN transport: frames sealed with the mobile-to-host key, each HTTP
    // request signed with the device key; answers opened with the host-to-mobile key.
    private inner class Phone(
        val client: HttpClient,
        val keys: RemoteSessionKeySet,
        val sessionId: String,
        val hostId: String,
        val deviceId: String,
        val deviceKey: java.security.PrivateKey,
    ) {
        // Frame sequence numbers start at 0 and the post-increment in seal gives each frame the
        // next one.
        private var sequence = 0L
        // The same associated data is bound into both sealing and opening and sent in the frame,
        // so a frame is tied to this session, host, device and version 1.
        private val aad = "$sessionId|$hostId|$deviceId|1".encodeToByteArray()

        // Wraps one HTTP-like call as an operation, seals it, posts it signed, opens the sealed
        // answer and checks its ids.
        suspend fun call(method: String, path: String, bodyJson: String?, idempotencyKey: String): RemoteOperationResponseDto {
            val request = RemoteOperationRequestDto(
                protocolVersion = 2, operationId = unique("op"), idempotencyKey = idempotencyKey, sessionId = sessionId,
                deviceId = deviceId, method = method, path = path, bodyJson = bodyJson, correlationId = unique("corr"),
                expiresAt = Clock.System.now() + 1.minutes,
                customer = RemoteCustomerCredentials(account, FAMILY, INSTALLATION, tenant, "phone-access-token"),
            )
            // The request JSON is encrypted, then the frame itself is serialized as the HTTP body.
            val frameBody = json.encodeToString(RemoteEncryptedFrame.serializer(), seal(json.encodeToString(RemoteOperationRequestDto.serializer(), request)))
            val answer = signedPost("/api/remote/operations", frameBody.encodeToByteArray())
            assertEquals(HttpStatusCode.OK, answer.status, answer.bodyAsText())
            val sealed = json.decodeFromString<RemoteEncryptedFrame>(answer.bodyAsText())
            // The answer must be addressed back to this device and come from this host.
            assertEquals(deviceId to hostId, sealed.destinationId to sealed.sourceId)
            val opened = json.decodeFromString<RemoteOperationResponseDto>(open(sealed))
            // Operation and correlation ids must be echoed, which ties the answer to this request.
            assertEquals(request.operationId to request.correlationId, opened.operationId to opened.correlationId)
            return opened
        }

        private fun seal(plaintext: String): RemoteEncryptedFrame {
            // A fresh random 12-byte IV per frame, used with a 128-bit tag.
            val iv = ByteArray(12).also(random::nextBytes)
            val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.mobileToHostKey, "AES"), GCMParameterSpec(128, iv))
                updateAAD(aad)
                doFinal(plaintext.encodeToByteArray())
            }
            val now = Clock.System.now()
            return RemoteEncryptedFrame(
                sessionId = sessionId, sourceId = deviceId, destinationId = hostId, frameType = RemoteFrameType.COMMAND,
                sequence = sequence++, issuedAt = now, expiry = now + 1.minutes, correlationId = null, idempotencyKey = null,
                nonce = b64.encodeToString(iv), ciphertext = b64.encodeToString(sealed.copyOfRange(0, sealed.size - 16)),
                authenticationTag = b64.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size)),
                associatedData = b64.encodeToString(aad),
            )
        }

        // Reverses seal with the other direction's key; ciphertext and tag are joined again, and
        // doFinal throws if the tag or associated data does not match.
        private fun open(frame: RemoteEncryptedFrame): String {
            val decoder = Base64.getDecoder()
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(keys.hostToMobileKey, "AES"), GCMParameterSpec(128, decoder.decode(frame.nonce)))
                updateAAD(aad)
                doFinal(decoder.decode(frame.ciphertext) + decoder.decode(frame.authenticationTag))
            }.decodeToString()
        }

        private suspend fun signedPost(path: String, body: ByteArray): HttpResponse {
            // The body hash in lowercase hex; "%02x" prints each byte as two digits, a byte of -1
            // as "ff", so a 32-byte digest gives 64 characters.
            val hash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
            val timestamp = System.currentTimeMillis()
            // 16 random bytes as hex give a 32-character nonce per request.
            val nonce = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            // The proof covers version, device, credential version, method, path, body hash,
            // timestamp and nonce, and the headers repeat each of these next to the signature.
            val proof = LanRequestProof(1, deviceId, 1, "POST", path, hash, timestamp, nonce)
            return client.post(path) {
                header("X-Colter-Lan-Auth-Version", "1")
                header("X-Colter-Device-Id", deviceId)
                header("X-Colter-Device-Credential-Version", "1")
                header("X-Colter-Request-Timestamp", timestamp.toString())
                header("X-Colter-Request-Nonce", nonce)
                header("X-Colter-Content-Sha256", hash)
                header("X-Colter-Request-Signature", signEd25519(deviceKey, LanRequestProofTranscript.encode(proof)))
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    // A loopback control plane that binds the phone's customer session to one tenant for 30 seconds.
    private fun <T> withFakeControlPlane(block: (baseUrl: String) -> T): T {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/devices/") { exchange ->
                val deviceId = exchange.requestURI.path.removePrefix("/devices/").removeSuffix("/remote-context")
                // Each query pair is split at its first '=' and the value URL-decoded; a later
                // pair with the same key replaces an earlier one.
                val query = exchange.requestURI.rawQuery.split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                }
                val now = System.currentTimeMillis()
                // The session family is echoed from a header and installation and tenant from the
                // query; the context expires 30 seconds after it was validated.
                val body = """{"version":1,"accountId":"$account","sessionFamilyId":"${exchange.requestHeaders.getFirst("X-Colter-Session-Family")}",
                    "deviceId":"$deviceId","installationId":"${query["installationId"]}","tenantId":"${query["tenantId"]}",
                    "validatedAtEpochMillis":$now,"expiresAtEpochMillis":${now + 30_000}}""".toByteArray()
                // The same body is sent with either status; only the status says whether the
                // bearer token was accepted.
                val status = if (exchange.requestHeaders.getFirst("Authorization") == "Bearer phone-access-token") 200 else 401
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        return try { block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }

    private companion object {
        /**
         * Both sides derive keys from this protocol string, so it has to be identical in every
         * handshake message.
         */
        const val PROTOCOL = "colter-remote-handshake-v1"
        /**
         * Sent in the customer credentials; the fake control plane echoes the session family it
         * receives as a header.
         */
        const val FAMILY = "family-phone"
        const val INSTALLATION = "install-phone"
    }
}
