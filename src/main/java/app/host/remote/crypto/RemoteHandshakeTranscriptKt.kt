package app.host.remote.crypto

/** Helper: encode a Long through the encoder's integer field. */
internal fun CanonicalEncoder.long_(value: Long): CanonicalEncoder = int_(value)

/** Helper: encode an Int through the encoder's integer field. */
private fun CanonicalEncoder.int_(value: Int): CanonicalEncoder = int_(value)
