/*
 * Holds a serializable UI preferences update whose fields may all be absent; preferences() passes
 * the three values on as they are, nulls included.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class UiPreferencesUpdateRequest(
    val version: Int? = null,
    val idempotencyKey: String? = null,
    val expectedRevision: Long? = null,
    val appearance: String? = null,
    val textsize: String? = null,
    val welcomeSeen: Boolean? = null,
) {
    fun preferences(): UiPreferences {
        return UiPreferences(appearance, textsize, welcomeSeen)
    }

    // A governed request is version 2 and must carry every field.
    fun isValidGovernedRequest(): Boolean {
        // Also requires a non-blank key of at most 200 characters and a revision of zero or more;
        // the earlier null checks let the later comparisons smart-cast.
        return version == 2 &&
            !idempotencyKey.isNullOrBlank() &&
            idempotencyKey.length <= 200 &&
            expectedRevision != null &&
            expectedRevision >= 0 &&
            appearance != null &&
            textsize != null &&
            welcomeSeen != null
    }
}
