/*
 * Runs a background polling loop that registers this host with a relay, sends periodic heartbeats
 * and fetches the relay's pending encrypted frames for the host. Each frame's bytes are parsed as
 * JSON into a RemoteEncryptedFrame and handed to the operation channel. Any response is
 * re-serialized and sent back through the relay to a device, and then the inbound frame is
 * acknowledged. start and stop share the scope and job, and stop cancels the scope, so start
 * rebuilds it before launching again.
 */
package app.host.remote.transport

import app.host.remote.ops.RemoteOperationChannel
import app.shared.domain.RemoteEncryptedFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class HostRelayOperationLoop(
    private val relay: RelayOperationClient,
    private val channel: RemoteOperationChannel,
    private val hostId: String,
    private val allowedDeviceIds: () -> Set<String>,
    private val pollIntervalMs: Long = 400L,
    private val heartbeatIntervalMs: Long = 30_000L,
    private val clock: Clock = Clock.System,
    private val eventForwarder: RemoteEventForwarder? = null
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    val running: Boolean get() = job?.isActive == true

    fun start() {
        // Calls to start while the loop is active are ignored, so only one polling job runs at a
        // time.
        if (job?.isActive == true) return
        if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        eventForwarder?.start()
        job = scope.launch { run() }
    }

    suspend fun stop() {
        eventForwarder?.stop()
        // The job is joined before the scope is cancelled, so stop returns only after the loop has
        // ended.
        job?.cancelAndJoin()
        job = null
        scope.cancel("HostRelayOperationLoop stop")
    }

    private suspend fun run() {
        relay.registerHost(hostId, allowedDeviceIds())
        // Heartbeat timing counts from registration, so with the defaults the first heartbeat goes
        // out on the first poll at least 30 000 ms later, up to one 400 ms poll late.
        var lastHeartbeat = clock.now().toEpochMilliseconds()
        while (scope.isActive) {
            val nowMs = clock.now().toEpochMilliseconds()
            if (nowMs - lastHeartbeat >= heartbeatIntervalMs) {
                relay.heartbeat(hostId)
                lastHeartbeat = nowMs
            }
            // A null result from the relay is treated as no pending frames.
            val frames = relay.pendingFrames(hostId) ?: emptyList()
            frames.forEach { processInbound(it) }
            delay(pollIntervalMs)
        }
    }

    private suspend fun processInbound(pending: RelayOperationClient.PendingFrameBody) {
        val inbound = runCatching { json.decodeFromString(RemoteEncryptedFrame.serializer(), pending.encryptedFrame.decodeToString()) }.getOrNull()
        if (inbound == null) {
            // Undecodable frames are acknowledged so the relay stops redelivering them.
            relay.ack(pending.sessionId, pending.sequence, pending.idempotencyKey)
            return
        }
        // A null result from the channel sends nothing back, but the frame is still acknowledged
        // below.
        channel.handleInboundFrame(pending.sessionId, inbound)?.let { response ->
            val bytes = json.encodeToString(RemoteEncryptedFrame.serializer(), response).encodeToByteArray()
            relay.sendToDevice(
                RelayOperationClient.SendFrameBody(
                    sessionId = response.sessionId,
                    sourceId = hostId,
                    sourceRole = "HOST",
                    destinationId = response.destinationId,
                    destinationRole = "DEVICE",
                    frameType = response.frameType.name,
                    sequence = response.sequence,
                    encryptedFrame = bytes,
                    correlationId = response.correlationId,
                    idempotencyKey = response.idempotencyKey,
                    expiry = response.expiry
                )
            )
        }
        // The acknowledgement comes after any response is sent, so if sending throws, this frame
        // is not acknowledged.
        relay.ack(pending.sessionId, pending.sequence, pending.idempotencyKey)
    }
}
