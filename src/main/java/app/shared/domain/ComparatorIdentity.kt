package app.shared.domain

import kotlinx.serialization.Serializable

/** A declared benchmark comparator; provenance must name where its answers came from. */
@Serializable
data class ComparatorIdentity(
    val comparatorId: String,
    val category: ComparatorCategory,
    val label: String,
    val provenance: String,
    val synthetic: Boolean = false,
)
