/*
 * Holds one received reply; isOk is true only for statuses 200 through 299, so a 304 counts as not
 * ok.
 */
package app.host.module.connector

data class SafeHttpResponse(val status: Int, val headers: Map<String, String>, val body: String, val timedOut: Boolean = false) { val isOk: Boolean get() = status in 200..299 }
