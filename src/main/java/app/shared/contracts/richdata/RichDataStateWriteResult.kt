/*
 * Outcomes of a save: stored with the new revision, stale with the current revision, or lock busy.
 */
package app.shared.contracts.richdata

import app.shared.contracts.http.RichDataSavedStateDto

sealed interface RichDataStateWriteResult {
    data class Stored(val state: RichDataSavedStateDto) : RichDataStateWriteResult
    data class Stale(val currentRevision: Long) : RichDataStateWriteResult
    data object Busy : RichDataStateWriteResult
}
