/*
 * Keeps one auth adapter per module key in a map; registering a second adapter with the same key
 * replaces the first.
 */
package app.host.module.auth

class ConnectorAuthRegistry {
    private val byModule = mutableMapOf<String, ProviderAuthAdapter>()

    fun register(adapter: ProviderAuthAdapter) {
        byModule[adapter.moduleKey] = adapter
    }

    fun adapterFor(moduleKey: String): ProviderAuthAdapter? = byModule[moduleKey]

    fun all(): Collection<ProviderAuthAdapter> = byModule.values.toList()

    fun supports(moduleKey: String): Boolean = byModule.containsKey(moduleKey)
}
