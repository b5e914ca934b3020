/*
 * Derives each delivery item's state from its dependency links: items waiting on unfinished items
 * become BLOCKED_INTERNAL, and items on a dependency cycle become STATE_CONFLICT. blockingEdges
 * turns BLOCKED_BY and BLOCKS links into one map from each item id to the ids it waits on. derive,
 * cycles and unblockLeverage each rebuild that map from the list they are given, so no state is
 * kept between calls.
 */
package app.host.delivery

class DependencyGraphService {
    fun derive(items: List<DeliveryItem>): List<DeliveryItem> {
        // Duplicate ids throw IllegalArgumentException, since associateBy would otherwise keep
        // only the last item with a given id.
        require(items.map { it.itemId }.distinct().size == items.size)
        val byId = items.associateBy { it.itemId }
        val edges = blockingEdges(items)
        val cycleNodes = cycles(items).flatten().toSet()
        return items.map { item ->
            val blockers = edges[item.itemId].orEmpty().filter { byId[it]?.state !in setOf(DeliveryState.DONE, DeliveryState.SUPERSEDED) }
            val state = when {
                // Being on a cycle overrides every stored state, even DONE.
                item.itemId in cycleNodes -> DeliveryState.STATE_CONFLICT
                item.state in setOf(DeliveryState.DONE, DeliveryState.SUPERSEDED, DeliveryState.STATE_CONFLICT, DeliveryState.BLOCKED_HUMAN, DeliveryState.BLOCKED_EXTERNAL) -> item.state
                blockers.isNotEmpty() -> DeliveryState.BLOCKED_INTERNAL
                else -> item.state
            }
            // A READY_NOW item with open blockers has already become BLOCKED_INTERNAL here, so it
            // is not marked executable.
            val ready = state in setOf(DeliveryState.READY_NOW, DeliveryState.IMPLEMENTED_NOT_PROVEN, DeliveryState.FAILED_RETRYABLE)
            item.copy(
                state = state,
                stateConflict = if (item.itemId in cycleNodes) "Dependency cycle detected" else item.stateConflict,
                executableNow = ready,
                nextSafeAction = if (blockers.isEmpty() || state != DeliveryState.BLOCKED_INTERNAL) item.nextSafeAction else "Blocked by ${blockers.sorted().joinToString(", ")}"
            )
        }
    }

    fun cycles(items: List<DeliveryItem>): List<List<String>> {
        val edges = blockingEdges(items)
        val indices = linkedMapOf<String, Int>()
        val low = linkedMapOf<String, Int>()
        val stack = mutableListOf<String>()
        val active = mutableSetOf<String>()
        val cycles = mutableListOf<List<String>>()
        var nextIndex = 0
        fun visit(id: String) {
            indices[id] = nextIndex
            low[id] = nextIndex
            nextIndex += 1
            stack.add(id)
            active.add(id)
            for (target in edges[id].orEmpty().sorted()) {
                if (target !in indices) {
                    visit(target)
                    // The low-link is the smallest index reachable from this node, which includes
                    // what its child subtree reaches.
                    low[id] = minOf(low[id]!!, low[target]!!)
                } else if (target in active) {
                    low[id] = minOf(low[id]!!, indices[target]!!)
                }
            }
            // A node whose low-link equals its own index is the root of a strongly connected
            // component, so the stack is popped back down to it.
            if (low[id] == indices[id]) {
                val component = mutableListOf<String>()
                do {
                    val node = stack.removeAt(stack.lastIndex)
                    active.remove(node)
                    component.add(node)
                } while (node != id)
                // A single-node component counts as a cycle only when the item blocks itself.
                if (component.size > 1 || id in edges[id].orEmpty()) cycles.add(component.sorted())
            }
        }
        for (item in items.map { it.itemId }.sorted()) if (item !in indices) visit(item)
        return cycles
    }

    /** Count transitive work items that become possible if `id` later completes. */
    fun unblockLeverage(items: List<DeliveryItem>, id: String): Int {
        val edges = blockingEdges(items)
        val seen = mutableSetOf<String>()
        fun dependants(target: String) {
            // Walks the edges backwards to collect items that wait on target. With A blocking B
            // and B blocking C, unblockLeverage(A) returns 2. Because seen.add returns false for
            // items already visited, the walk stops on cycles.
            edges.filterValues { target in it }.keys.forEach { if (seen.add(it)) dependants(it) }
        }
        dependants(id)
        // The id itself is removed in case a cycle leads back to it.
        return (seen - id).size
    }

    private fun blockingEdges(items: List<DeliveryItem>): Map<String, Set<String>> {
        // Every item gets an entry even without dependencies, and getOrPut adds keys for ids that
        // are not in the list.
        val result = items.associate { it.itemId to linkedSetOf<String>() }.toMutableMap()
        for (edge in items.flatMap { it.dependencies }) {
            when (edge.kind) {
                DependencyKind.BLOCKED_BY -> result.getOrPut(edge.fromItemId) { linkedSetOf() }.add(edge.toItemId)
                // BLOCKS links are reversed so that every key maps to the ids it waits on.
                DependencyKind.BLOCKS -> result.getOrPut(edge.toItemId) { linkedSetOf() }.add(edge.fromItemId)
                DependencyKind.RELATED_TO, DependencyKind.SUPERSEDES, DependencyKind.SUPERSEDED_BY -> Unit
            }
        }
        return result
    }
}
