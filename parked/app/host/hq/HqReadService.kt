package app.host.hq

import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.EffectiveAuthorityState

/**
 * This builds a one-line summary. Denial is shown only as present or absent, so its contents never
 * appear here.
 */
private fun EffectiveAuthorityState.describe(): String =
    "prospect=${commercialProspectContactGranted} " +
        "data=${customerDataProcessingGranted} portfolio=${effectiveMaxPortfolio} " +
        "denial=${denial != null}"

/** The canonical executive roster, read once from the catalogue. */
val DEFAULT_ROSTER: List<CanonicalExecutiveEntry> = CanonicalExecutiveCatalogue.roster
