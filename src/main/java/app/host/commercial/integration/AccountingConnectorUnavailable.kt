/*
 * Message-only IllegalStateException subtype, so existing IllegalStateException handlers also
 * catch it.
 */
package app.host.commercial.integration

class AccountingConnectorUnavailable(message: String) : IllegalStateException(message)
