package app.host.remote.crypto

/**
 * Party identifier for confirmation key derivation.
 */
enum class RemoteKeyParty {
    /**
     * Picks which confirmation key RemoteSessionKeySet.confirmKeyFor returns.
     */
    DEVICE,
    HOST,
}
