/*
 * An IllegalStateException subtype that the retire handler answers with 409 VERSION_CONFLICT.
 */
package app.host.skill

class SkillVersionConflictException(message: String) : IllegalStateException(message)
