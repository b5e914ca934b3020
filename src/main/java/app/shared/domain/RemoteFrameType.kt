/*
 * Kind of payload an encrypted remote frame carries.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteFrameType { REALTIME_EVENT, COMMAND, SYNC_RESPONSE, APPROVAL, ATTACHMENT_CHUNK }
