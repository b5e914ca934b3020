/*
 * Pairs each of nine executive objects' manifest, charter and authority policy into a single
 * lazily built list, and offers lookup by manifest id. Because the list is lazy, the executive
 * objects are not touched until something first reads `definitions`.
 */
package app.host.executive

/** The code-declared canonical executives, in the order of CanonicalExecutiveCatalogue.roster. */
object CanonicalExecutiveRuntimeRegistry {
    /**
     * `by lazy` defers building the list, so each manifest object initialises on first access, and
     * timestamps such as COLTER's `Clock.System.now()` calls are taken then.
     */
    val definitions: List<CanonicalExecutiveRuntimeDefinition> by lazy {
        // Each definition takes all three values from the same object, so a manifest is never
        // paired with another executive's contracts. If ids repeat, `definition` returns the
        // earliest.
        listOf(
            CanonicalExecutiveRuntimeDefinition(ColterManifest.manifest, ColterManifest.charter, ColterManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(OrionManifest.manifest, OrionManifest.charter, OrionManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(AxiomManifest.manifest, AxiomManifest.charter, AxiomManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(RhysManifest.manifest, RhysManifest.charter, RhysManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(CalderManifest.manifest, CalderManifest.charter, CalderManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(EzraManifest.manifest, EzraManifest.charter, EzraManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(AriaManifest.manifest, AriaManifest.charter, AriaManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(JunoManifest.manifest, JunoManifest.charter, JunoManifest.authorityPolicy),
            CanonicalExecutiveRuntimeDefinition(SorenManifest.manifest, SorenManifest.charter, SorenManifest.authorityPolicy),
        )
    }

    /** Exact id match; callers normalise the id first. */
    fun definition(executiveId: String): CanonicalExecutiveRuntimeDefinition? =
        definitions.firstOrNull { it.manifest.id == executiveId }
}
