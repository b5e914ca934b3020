package app.host.governance

/** A stored durability marker no longer matches its own checksum or cannot be read back as one. */
public class DurabilityMarkerCorruptException(
    public val markerId: String,
    cause: Throwable? = null,
) : IllegalStateException("durability marker $markerId failed integrity validation", cause)
