package app.host.security

/** Kind of a per-provider secret held in the [SecureCredentialStore]. */
enum class ProviderSecretKind {
    /**
     * The only kind; its secret is stored under the bare provider id.
     */
    PROVIDER_API_KEY,
}
