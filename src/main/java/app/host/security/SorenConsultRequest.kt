/*
 * A serializable consult request whose data mode defaults to "LIVE" and whose correlation id is
 * optional.
 */
package app.host.security

import java.io.Serializable

class SorenConsultRequest(
    @JvmField val question: String,
    @JvmField val dataMode: String = "LIVE",
    @JvmField val correlationId: String? = null
) : Serializable
