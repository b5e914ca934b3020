/*
 * Serializable reply to a UI preferences update, which copies the current snapshot's preference
 * fields and revision and adds the caller's operation outcome.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class UiPreferencesUpdateResponse(
    val appearance: String?,
    val textsize: String?,
    val welcomeSeen: Boolean?,
    val revision: Long,
    val operationRevision: Long,
    val changed: Boolean,
    val replayed: Boolean,
) {
    companion object {
        /**
         * operationRevision, changed and replayed are passed through unchanged and are not checked
         * against the snapshot's revision.
         */
        fun from(
            current: UiPreferencesSnapshot,
            operationRevision: Long,
            changed: Boolean,
            replayed: Boolean,
        ) = UiPreferencesUpdateResponse(
            appearance = current.appearance,
            textsize = current.textsize,
            welcomeSeen = current.welcomeSeen,
            revision = current.revision,
            operationRevision = operationRevision,
            changed = changed,
            replayed = replayed,
        )
    }
}
