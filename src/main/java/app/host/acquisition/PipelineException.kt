/*
 * Signals a pipeline failure as an IllegalStateException carrying a message.
 */
package app.host.acquisition

class PipelineException(message: String) : IllegalStateException(message)
