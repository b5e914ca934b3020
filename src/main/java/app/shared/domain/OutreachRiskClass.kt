/*
 * Serializable four-level outreach risk class, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OutreachRiskClass { LOW, MEDIUM, HIGH, PROHIBITED }
