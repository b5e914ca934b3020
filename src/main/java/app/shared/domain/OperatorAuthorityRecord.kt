/*
 * Serializable operator-issued authority that combines type, status, precedence and scope with
 * channel and jurisdiction lists, a portfolio cap, requirements and prohibitions. supersedes lists
 * other authority ids and defaults to empty.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An authority the operator issued, with its scope, limits, requirements and prohibitions. */
@Serializable
data class OperatorAuthorityRecord(
    val authorityId: String,
    val source: AuthorityIssuer,
    val issuedAt: Instant,
    val authorityType: AuthorityType,
    val status: AuthorityStatus,
    val precedence: AuthorityPrecedence,
    val scope: AuthorityScope,
    val aim: String,
    val channels: List<String>,
    val jurisdictions: List<String>,
    val maxPortfolio: Int,
    val requirements: List<AuthorityRequirement>,
    val prohibited: List<AuthorityProhibition>,
    val supersedes: List<String> = emptyList(),
    val correlationId: String,
) {
    /**
     * Alias for source; getter only, so it is not serialized.
     */
    val issuedBy: AuthorityIssuer get() = source
}
