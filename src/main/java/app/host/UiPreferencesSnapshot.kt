package app.host

import kotlinx.serialization.Serializable

/**
 * A point-in-time read of the UI preferences.
 */
@Serializable
data class UiPreferencesSnapshot(
    val appearance: String? = null,
    val textsize: String? = null,
    val welcomeSeen: Boolean? = null,
    val revision: Long = 0,
)
