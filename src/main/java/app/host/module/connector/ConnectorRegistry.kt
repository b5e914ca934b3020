/*
 * Stores connectors by module key so callers can register, look up, check support or list them.
 */
package app.host.module.connector

/**
 * Map from module key to its registered connector.
 */
public class ConnectorRegistry {
    private val byModule = mutableMapOf<String, ModuleConnector>()

    public fun register(connector: ModuleConnector) {
        // A later connector with the same module key replaces the earlier one.
        byModule[connector.moduleKey] = connector
    }

    public fun connectorFor(moduleKey: String): ModuleConnector? = byModule[moduleKey]

    public fun supports(moduleKey: String): Boolean = moduleKey in byModule

    /**
     * Returns a snapshot list that later registrations don't change.
     */
    public fun all(): Collection<ModuleConnector> = byModule.values.toList()
}
