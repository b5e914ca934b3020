/*
 * Serializable lifecycle states of an ideal-customer-profile hypothesis.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class IcpStatus { HYPOTHESIS, VALIDATED, INVALIDATED, RETIRED }
