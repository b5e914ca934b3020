package app.host.module.auth

import app.host.persistence.OAuthAttemptRepository
import app.shared.domain.Id
import app.shared.domain.OAuthAttempt
import app.shared.domain.TenantId

/**
 * A null connectionId becomes an Id wrapping an empty string, so the snapshot never holds a null
 * connection id. Other columns are copied through unchanged.
 */
fun attemptSnapshotOf(row: OAuthAttemptRepository.OAuthAttemptRow): OAuthAttempt =
    OAuthAttempt(
        attemptId = Id(row.attemptId),
        tenantId = TenantId(row.tenantId),
        moduleId = Id(row.moduleId),
        connectionId = Id(row.connectionId ?: ""),
        stateHash = row.stateHash,
        pkceVerifierSecretRef = row.pkceVerifierSecretRef,
        redirectUri = row.redirectUri,
        expiresAt = row.expiresAt,
        consumedAt = row.consumedAt,
        createdAt = row.createdAt,
    )
