/*
 * Kinds of rich data view, sent by constant name such as TABLE or PIE.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RichDataViewKind { TABLE, KPI, BAR, LINE, PIE, SCATTER, COMPARISON, TIMELINE, MILESTONES, PROGRESS, STATUS }
