package app.host

import kotlinx.serialization.Serializable

/**
 * Phone Web Shell user preferences mirrored to the host so they persist
 * across devices.
 *
 * Each field is nullable so an unset value defers to the web shell's
 * defaults; only explicit user choices are persisted.
 */
@Serializable
data class UiPreferences(
    val appearance: String? = null,
    val textsize: String? = null,
    val welcomeSeen: Boolean? = null,
) {
    /** Returns this instance if every set value is a known option,
     *  or null if any set value is unknown. */
    fun validated(): UiPreferences? {
        // One unknown value rejects the whole object, so a partly valid update is never kept.
        if (appearance != null && appearance !in APPEARANCE_VALUES) return null
        if (textsize != null && textsize !in TEXT_SIZE_VALUES) return null
        // Null fields pass unchecked because they defer to web shell defaults.
        return this
    }
}
