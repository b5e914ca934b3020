/*
 * Catalogue bundle that groups member modules under a key and name, with status, visibility,
 * public flag and sort order. Monthly and annual amounts are Long minor-unit values. Like currency
 * and trial days, they are nullable, and description defaults to empty.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ModuleBundleDto(
    val id: String,
    val key: String,
    val name: String,
    val description: String = "",
    val status: BundleStatusDto,
    val visibility: CatalogueVisibilityDto,
    val currency: String?,
    val monthlyAmountMinor: Long? = null,
    val annualAmountMinor: Long? = null,
    val trialDays: Int? = null,
    val isPublic: Boolean,
    val sortOrder: Int,
    val memberModuleIds: List<String>,
    val createdAt: Instant,
    val updatedAt: Instant,
)
