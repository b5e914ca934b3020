/*
 * Outcomes of a governed update: the applied response, a stale rejection carrying the current
 * revision, or a key reused by a different request.
 */
package app.host.persistence

import app.host.UiPreferencesUpdateResponse

sealed interface UiPreferencesUpdateResult {
    data class Applied(val response: UiPreferencesUpdateResponse) : UiPreferencesUpdateResult

    data class Stale(val currentRevision: Long) : UiPreferencesUpdateResult

    data object IdempotencyConflict : UiPreferencesUpdateResult
}
