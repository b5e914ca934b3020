/*
 * Error codes held in a remote operation response's nullable errorCode field, serialized by
 * constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteOperationErrorCode {
    VALIDATION,
    NOT_FOUND,
    PERMISSION_DENIED,
    OPERATION_CONFLICT,
    OPERATION_EXPIRED,
    PROTOCOL_INCOMPATIBLE,
    UNKNOWN_OPERATION,
    RESYNC_REQUIRED,
    DEVICE_SUSPENDED,
    DEVICE_REVOKED,
    HOST_UNAVAILABLE,
    INTERNAL_ERROR,
}
