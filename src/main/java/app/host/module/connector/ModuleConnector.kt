/*
 * Contract for a connector, keyed by moduleKey, that runs one operation from string inputs.
 */
package app.host.module.connector

interface ModuleConnector {
    val moduleKey: String
    suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult
}
