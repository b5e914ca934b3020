/*
 * Extends the base provider factory so that on-device providers are supported. On-device configs
 * and two fixed provider ids are routed to the enterprise adapter, which is backed by the host
 * runtime's process supervisor. Every other config falls through to the base factory.
 */
package app.host

import app.host.provider.ModelProviderAdapter
import app.host.provider.ModelProviderFactory
import app.host.provider.ProviderConfig
import app.host.security.DefaultKeychainStore
import app.host.seed.EnterpriseQwenModelProviderAdapter
import app.shared.contracts.http.ProviderType

internal class HostModelProviderFactory(
    keychainStore: DefaultKeychainStore,
    enterpriseQwenDirectAuthorityEnabled: Boolean,
) : ModelProviderFactory(
    keychainStore = keychainStore,
    enterpriseQwenDirectAuthorityEnabled = enterpriseQwenDirectAuthorityEnabled,
) {
    /**
     * ON_DEVICE is accepted here even when the base factory does not list it.
     */
    public override fun supports(type: ProviderType): Boolean =
        type == ProviderType.ON_DEVICE || super.supports(type)

    override fun create(config: ProviderConfig): ModelProviderAdapter {
        // A config matches if its type is ON_DEVICE or its id is one of the two listed ids,
        // whatever its type.
        if (
            config.type == ProviderType.ON_DEVICE ||
            setOf("provider-colter-local-qwen", "provider-colter-qwen-remote").contains(config.id)
        ) {
            return EnterpriseQwenModelProviderAdapter(
                config = config,
                supervisor = HostRuntime.enterpriseQwenProcessSupervisor,
            )
        }
        return super.create(config)
    }
}
