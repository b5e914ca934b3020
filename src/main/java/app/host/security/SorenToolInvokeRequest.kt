/*
 * Java-serializable tool call request whose dataMode defaults to "LIVE" when omitted.
 */
package app.host.security

import java.io.Serializable

class SorenToolInvokeRequest(
    @field: JvmField
    val toolName: String,
    
    @field: JvmField
    val dataMode: String = "LIVE"
) : Serializable {
}
