package app.host.provider

import app.host.security.ProviderSecretKind
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ProviderType

/**
 * Builds the adapter that speaks a configured provider's API. The API key is read from the
 * secure store on each call, so a replaced credential takes effect without rebuilding adapters.
 * The two enterprise Qwen provider ids are only served with direct authority enabled.
 */
open class ModelProviderFactory(
    private val keychainStore: SecureCredentialStore,
    private val enterpriseQwenDirectAuthorityEnabled: Boolean = false,
) {
    open fun supports(type: ProviderType): Boolean = type in SUPPORTED

    open fun create(config: ProviderConfig): ModelProviderAdapter {
        // This runs before the type check, so those two ids are refused whatever their type while
        // direct authority is off.
        check(config.id !in ENTERPRISE_QWEN_IDS || enterpriseQwenDirectAuthorityEnabled) {
            "Enterprise Qwen providers require direct authority"
        }
        require(supports(config.type)) { "provider type ${config.type} is not supported on this host" }
        // A function, not a value: the key is looked up again on every request the adapter makes.
        val apiKey = { secret(config) }
        return when (config.type) {
            ProviderType.OLLAMA -> OllamaModelProviderAdapter(config)
            ProviderType.OPENAI_COMPATIBLE, ProviderType.XAI, ProviderType.AZURE_AI_FOUNDRY ->
                OpenAiCompatibleModelProviderAdapter(config, apiKey)
            ProviderType.ANTHROPIC -> AnthropicModelProviderAdapter(config, apiKey)
            ProviderType.DEVELOPMENT -> DevelopmentModelProviderAdapter(config)
            // With the default supports, the require above already refuses ON_DEVICE; this branch
            // is reached only when an override allows it.
            ProviderType.ON_DEVICE -> throw IllegalArgumentException("ON_DEVICE providers execute on the mobile client, not the host")
        }
    }

    /**
     * credentialRef is tried first. When it is absent or retrieves nothing, the per-provider key
     * is used; null when neither holds a key.
     */
    private fun secret(config: ProviderConfig): String? =
        config.credentialRef?.let(keychainStore::retrieve) ?: keychainStore.get(config.id, ProviderSecretKind.PROVIDER_API_KEY)

    private companion object {
        val SUPPORTED = setOf(
            ProviderType.OLLAMA,
            ProviderType.OPENAI_COMPATIBLE,
            ProviderType.AZURE_AI_FOUNDRY,
            ProviderType.ANTHROPIC,
            ProviderType.XAI,
            ProviderType.DEVELOPMENT,
        )
        val ENTERPRISE_QWEN_IDS = setOf("provider-colter-local-qwen", "provider-colter-qwen-remote")
    }
}
