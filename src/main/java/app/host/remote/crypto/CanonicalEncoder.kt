package app.host.remote.crypto

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlinx.datetime.Instant

/**
 * Unambiguous byte encoding for transcript hashing: every field is a one-byte type tag followed by
 * a fixed-size value or a 4-byte length and the bytes. Integers are always written as 64 bits.
 */
class CanonicalEncoder {
    private val buffer = ByteArrayOutputStream()
    private val out = DataOutputStream(buffer)

    /**
     * Tags are 1 for string, 2 for bytes, 3 for integer, 4 for boolean and 5 for instant. "ab"
     * encodes as 01 00 00 00 02 61 62.
     */
    fun string(value: String): CanonicalEncoder = lengthPrefixed(1, value.encodeToByteArray())

    fun bytes(value: ByteArray): CanonicalEncoder = lengthPrefixed(2, value)

    /**
     * An Int is widened to Long, so int_(5) and int_(5L) give identical bytes.
     */
    fun int_(value: Int): CanonicalEncoder = int_(value.toLong())

    fun int_(value: Long): CanonicalEncoder = apply {
        out.writeByte(3)
        out.writeLong(value)
    }

    fun bool(value: Boolean): CanonicalEncoder = apply {
        out.writeByte(4)
        out.writeByte(if (value) 1 else 0)
    }

    fun instant(value: Instant): CanonicalEncoder = apply {
        out.writeByte(5)
        // Only milliseconds are kept. Two instants within the same millisecond encode identically.
        out.writeLong(value.toEpochMilliseconds())
    }

    fun toByteArray(): ByteArray {
        out.flush()
        return buffer.toByteArray()
    }

    private fun lengthPrefixed(tag: Int, value: ByteArray): CanonicalEncoder = apply {
        out.writeByte(tag)
        // DataOutputStream writes the length big-endian, as four bytes.
        out.writeInt(value.size)
        out.write(value)
    }
}

/** SHA-256 of the canonical encoding of the fields written by [fields]. */
fun canonicalHash(fields: CanonicalEncoder.() -> Unit): ByteArray = sha256(CanonicalEncoder().apply(fields).toByteArray())
