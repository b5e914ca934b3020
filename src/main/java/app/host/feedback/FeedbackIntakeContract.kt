/*
 * Shared helpers: feedbackRequire turns a false condition into a coded FeedbackIntakeFailure, and
 * feedbackDigest hashes string fields into lowercase hex SHA-256.
 */
package app.host.feedback

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

fun feedbackRequire(condition: Boolean, code: FeedbackFailureCode) {
    if (!condition) throw FeedbackIntakeFailure(code)
}

fun feedbackDigest(vararg fields: String): String {
    val buffer = ByteArrayOutputStream()
    DataOutputStream(buffer).use { output ->
        fields.forEach { field ->
            val bytes = field.toByteArray(Charsets.UTF_8)
            // The length prefix keeps field boundaries distinct, so ("ab","c") and ("a","bc") hash
            // differently.
            output.writeInt(bytes.size)
            output.write(bytes)
        }
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(buffer.toByteArray())
    // Masking with 0xff stops negative bytes from sign-extending; the result is always 64 hex
    // characters.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
