/*
 * An IllegalStateException subtype that the retire handler answers with 409 STATE_CONFLICT.
 */
package app.host.skill

class SkillStateConflictException(message: String) : IllegalStateException(message)
