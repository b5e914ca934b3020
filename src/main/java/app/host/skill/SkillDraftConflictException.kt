/*
 * Carries a message and subclasses IllegalStateException, so IllegalStateException handlers also
 * catch it.
 */
package app.host.skill

class SkillDraftConflictException(message: String) : IllegalStateException(message)
