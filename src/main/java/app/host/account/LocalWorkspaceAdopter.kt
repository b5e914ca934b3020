package app.host.account

/** Binds the local desktop workspace to the account that signs in on this host. */
interface LocalWorkspaceAdopter {
    fun adopt(localTenantId: String, accountId: String, cloudTenantId: String): AdoptionResult

    /**
     * Undoes the adoption when the account signs out of this host.
     */
    fun unadoptOnSignOut()
}
