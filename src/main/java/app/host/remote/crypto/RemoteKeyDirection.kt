/*
 * Two traffic directions, each mapped to its own session key.
 */
package app.host.remote.crypto

enum class RemoteKeyDirection {
    MOBILE_TO_HOST,
    HOST_TO_MOBILE,
}
