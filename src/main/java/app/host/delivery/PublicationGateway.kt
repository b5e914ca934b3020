/*
 * Checks provider writes made during native publication against the grant before passing them to
 * the delegated capabilities. The in-flight write is tracked in a shared intent holder. Keyed
 * calls must match an allowed shape, while calls with a null key skip that check. The holder must
 * be empty on entry and is cleared once the delegate returns or throws.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref

internal class PublicationGateway(
    private val owner: DeliveryNativeWorkerExecution,
    private val intent: Ref.ObjectRef<DeliveryNativePublicationIntent?>,
    private val delegated: GovernedDeliveryCapabilities,
    private val commit: String
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        key: String?
    ): DeliveryProviderPage {
        owner.guard()
        // An intent still set by another call refuses this one before any shape check.
        require(intent.element == null) {
            "Native publication cannot inherit an overlapping provider intent"
        }
        if (key != null) {
            // A pull request needs exactly head, base, title and body, must go from the grant's
            // branch to main, and must name the commit in its body. A card update must target a
            // granted card and pass preservesAcceptance; checkNotNull throws if that card has no
            // stored description.
            val allowed = when (capability) {
                "github.pull_requests.create" -> input.keys == setOf("head", "base", "title", "body") &&
                    input["head"] == owner.grant.turn.branch &&
                    input["base"] == "main" &&
                    input["body"].orEmpty().contains("Source: $commit")
                "trello.cards.update" -> input.keys == setOf(
                    "cardId",
                    "description"
                ) &&
                    input["cardId"] in owner.grant.turn.cardIds &&
                    DeliverySerializedWriters.preservesAcceptance(
                        checkNotNull(owner.grant.cardDescriptions[input["cardId"]]),
                        checkNotNull(input["description"])
                    )
                else -> false
            }
            require(allowed) {
                "Native publication cannot mutate another card, branch, repository or provider capability"
            }
            // toMap stores a copy, so later edits to the caller's map leave the recorded intent
            // unchanged.
            intent.element = DeliveryNativePublicationIntent(
                capability,
                input.toMap(),
                key
            )
        }
        // The catch clears the intent and rethrows, while also clears it after a successful
        // return.
        return try {
            delegated.invoke(capability, input, key)
        } catch (failure: Throwable) {
            intent.element = null
            throw failure
        }.also { intent.element = null }
    }
}
