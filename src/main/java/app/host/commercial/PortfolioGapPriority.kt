/*
 * Lets each portfolio function's gap be ranked by how urgently it matters.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class PortfolioGapPriority { MUST_HAVE_NOW, LATER, NOT_NEEDED }
