/*
 * Four visibility levels for company content, PRIVATE first, PUBLIC last.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyVisibility { PRIVATE, EXECUTIVE_ONLY, COMPANY_SHARED, PUBLIC }
