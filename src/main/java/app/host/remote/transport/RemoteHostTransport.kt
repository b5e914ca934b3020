package app.host.remote.transport

import app.shared.domain.RemoteEncryptedFrame
import app.shared.domain.RemoteTransportHandle

/** A path frames take to a paired device (LAN or relay); the result carries the sent sequence. */
interface RemoteHostTransport {
    /**
     * On success the result carries the sequence number the frame was sent with.
     */
    suspend fun send(handle: RemoteTransportHandle, frame: RemoteEncryptedFrame): Result<Long>
}
