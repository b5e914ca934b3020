/*
 * Message-only IllegalStateException subclass, so handlers for IllegalStateException also catch
 * it.
 */
package app.host.commercial

class ProvisioningGuardException(message: String) : IllegalStateException(message)
