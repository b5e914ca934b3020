/*
 * Kinds of source a SourceRecord points at through its locator.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SourceType { PUBLIC_WEB, COMPANY_REGISTER, REGULATOR, NEWS, ANALYST_REPORT, VENDOR_DOCUMENTATION, INTERNAL_DOCUMENT, API }
