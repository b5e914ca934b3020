package app.host.account

/** Outcome of adopting a local tenant into a signed-in account's cloud workspace. */
sealed class AdoptionResult {
    /**
     * Only a fresh adoption carries a backupId.
     */
    data class Adopted(val mapping: LocalTenantMap, val backupId: String) : AdoptionResult()

    /**
     * The mapping already existed, so no backupId is produced.
     */
    data class AlreadyAdopted(val mapping: LocalTenantMap) : AdoptionResult()

    /** The local tenant already belongs to another account or workspace; nothing was changed. */
    data class Conflict(val existing: LocalTenantMap) : AdoptionResult()
}
