/*
 * Serializable enum of six fact origins, from customer-provided to executive inference.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FactSourceType { CUSTOMER_PROVIDED, OPERATOR, FILE_IMPORT, CONNECTOR, PUBLIC_SOURCE, EXECUTIVE_INFERENCE }
