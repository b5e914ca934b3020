/*
 * Holds a fixed list of nine executive entries, each pairing an id with an upper-case name, a
 * title and a department.
 */
package app.shared.domain

/** The canonical executive roster: the single source of executive ids, titles and departments. */
object CanonicalExecutiveCatalogue {
    /**
     * Each id is its name lower-cased, so lookups must use the lower-case form, for example
     * "calder" rather than "CALDER"; listOf keeps the declaration order.
     */
    val roster: List<CanonicalExecutiveEntry> = listOf(
        CanonicalExecutiveEntry("colter", "COLTER", "Chief of Staff", "operations"),
        CanonicalExecutiveEntry("orion", "ORION", "Chief Intelligence Officer", "intelligence"),
        CanonicalExecutiveEntry("axiom", "AXIOM", "Chief Technology Officer", "technology"),
        CanonicalExecutiveEntry("rhys", "RHYS", "Chief Revenue Officer", "revenue"),
        CanonicalExecutiveEntry("calder", "CALDER", "Chief Financial Officer", "finance"),
        CanonicalExecutiveEntry("ezra", "EZRA", "Chief Brand Officer", "brand"),
        CanonicalExecutiveEntry("aria", "ARIA", "Chief Growth Officer", "growth"),
        CanonicalExecutiveEntry("juno", "JUNO", "Chief Community Officer", "community"),
        CanonicalExecutiveEntry("soren", "SOREN", "Chief Information Security Officer", "security"),
    )
}
