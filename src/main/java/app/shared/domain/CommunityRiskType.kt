/*
 * The kinds of harm a CommunityRisk can be classified as.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CommunityRiskType { PRIVACY, SPAM, SCAM, IMPERSONATION, ABUSE, HARASSMENT, MISINFORMATION }
