/*
 * Contract for running one prompt against a requested model id and returning a probe result.
 */
package app.host.executive

interface ExecutiveModelProbe {
    fun execute(requestedModelId: String, prompt: String): ExecutiveModelProbeResult
}
