/*
 * Supplies the repository's application default model id, which may be null, as a no-argument
 * function.
 */
package app.host

import app.host.persistence.ModelAssignmentRepository

private class QuickChatDefaultModelRef(private val repository: ModelAssignmentRepository) : () -> String? {
    override fun invoke(): String? = repository.applicationDefault()
}
