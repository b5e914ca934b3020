/*
 * Chooses the single best item that can run now and is not excluded, and returns it together with
 * a readable reason string, or null if nothing qualifies.
 */
package app.host.delivery

class DeliveryWorkSelector(private val graph: DependencyGraphService = DependencyGraphService()) {
    /**
     * Score example: criticality 2, journey 3, revenue 1, leverage 1, success 4, parallel-safe,
     * effort 2, risk 1 gives 16+18+5+10+4+5−4−3 = 51. Leverage is computed over all items,
     * including excluded ones.
     */
    fun select(items: List<DeliveryItem>, excluded: Set<String> = emptySet()): DeliverySelection? {
        // Lowest priority number first, then highest weighted score, then item id.
        val ranked = items.filter { it.executableNow && it.itemId !in excluded }.sortedWith(
            compareBy<DeliveryItem> { it.priority }
                .thenByDescending { it.releaseCriticality * 8 + it.journeyImpact * 6 + it.revenueImpact * 5 +
                    graph.unblockLeverage(items, it.itemId) * 10 + it.successProbability +
                    (if (it.parallelSafe) 5 else 0) - it.estimatedEffort * 2 - it.risk * 3 }
                .thenBy(DeliveryItem::itemId)
        )
        val selected = ranked.firstOrNull() ?: return null
        // Leverage is computed again here for the reason text, with the same full item list.
        return DeliverySelection(selected, "P${selected.priority}; customer journey=${selected.journeyImpact}; revenue=${selected.revenueImpact}; unlocks=${graph.unblockLeverage(items, selected.itemId)}; effort=${selected.estimatedEffort}; risk=${selected.risk}; success=${selected.successProbability}")
    }
}
