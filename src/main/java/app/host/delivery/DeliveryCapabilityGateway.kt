package app.host.delivery

interface DeliveryCapabilityGateway {
    /**
     * Returns one provider page per call; a null idempotencyKey passes no key.
     */
    suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        idempotencyKey: String?,
    ): DeliveryProviderPage

    /** Creates a GitHub pull request through the gateway. */
    suspend fun createPullRequest(run: DeliveryRun): DeliveryProviderPage =
        invoke("github.pull_requests.create", deliveryPullRequestInput(run), deliveryPullRequestKey(run))

    /** Writes to Trello through the gateway using the given capability. */
    suspend fun writeTrello(run: DeliveryRun, capability: String): DeliveryProviderPage =
        invoke(capability, deliveryTrelloInput(run, capability), deliveryTrelloKey(run, capability))
}
