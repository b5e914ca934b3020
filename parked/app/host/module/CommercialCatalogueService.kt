package app.host.module

import app.shared.contracts.http.EntitlementSourceDto

private fun EntitlementSourceDto.strength(): EntitlementSourceStrength =
    EntitlementSourceStrength.from(sourceType)

/**
 * Orders sources by ascending strength rank, so sorting with this puts the weakest source first.
 */
private fun compareSources(a: EntitlementSourceDto, b: EntitlementSourceDto): Int =
    a.strength().rank.compareTo(b.strength().rank)
