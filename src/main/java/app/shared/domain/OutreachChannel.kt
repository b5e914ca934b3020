/*
 * Serializable outreach channel used by OutreachRecord, encoded by name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OutreachChannel { EMAIL, LINKEDIN, PHONE, WEB_FORM }
