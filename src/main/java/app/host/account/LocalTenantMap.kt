package app.host.account

/** The cloud workspace a local desktop tenant was adopted into, and by which account. */
data class LocalTenantMap(
    val localTenantId: String,
    val accountId: String,
    val cloudTenantId: String,
    val mappedAt: String,
)
