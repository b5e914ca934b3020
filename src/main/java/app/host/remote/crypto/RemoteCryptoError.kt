package app.host.remote.crypto

/**
 Remote crypto error — reported when a frame fails the crypto checks.
 */
class RemoteCryptoError(message: String) : Exception(message)
