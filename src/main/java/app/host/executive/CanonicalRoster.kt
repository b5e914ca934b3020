package app.host.executive

import app.shared.domain.CanonicalExecutiveCatalogue

/** Executive references derived from the canonical catalogue roster. */
object CanonicalRoster {
    /**
     * Built once when the object is first used, keeping roster order.
     */
    val CANONICAL: List<CanonicalExecutiveRef> =
        CanonicalExecutiveCatalogue.roster.map { CanonicalExecutiveRef(it.id, it.title) }
}
