package app.host.module.connector

import app.shared.domain.CloudCredential

/**
 * Resolves the credential for a connector operation.
 */
public fun interface CredentialAccessor {
    /**
     * Returns the `CloudCredential` to use for this operation, or null if none
     * is available.
     */
    public fun resolve(): CloudCredential?
}
