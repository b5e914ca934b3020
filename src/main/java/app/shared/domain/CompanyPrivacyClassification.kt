/*
 * Five privacy classifications, declared with PUBLIC first and RESTRICTED last.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyPrivacyClassification { PUBLIC, COMPANY_SHARED, INTERNAL, CONFIDENTIAL, RESTRICTED }
