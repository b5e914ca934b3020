/*
 * Session events, checked per status by SessionLifecycle.canTransition.
 */
package app.shared.domain.statemachine

enum class SessionEvent { PAUSE, RESUME, CANCEL, COMPLETE, ARCHIVE, RECOVER }
