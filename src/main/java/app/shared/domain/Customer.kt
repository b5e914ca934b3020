/*
 * Serializable customer record: legal name, optional segment, status, creation and update times,
 * and trace id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val customerId: String,
    val legalName: String,
    val segment: String? = null,
    val status: CustomerStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
    val traceId: String,
)
