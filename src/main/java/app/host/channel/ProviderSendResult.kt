/*
 * Outcome of one provider send: either message and thread ids, or a failure reason.
 */
package app.host.channel

sealed interface ProviderSendResult {
    data class Sent(val providerMessageId: String, val threadId: String) : ProviderSendResult
    data class Failed(val reason: String) : ProviderSendResult
}
