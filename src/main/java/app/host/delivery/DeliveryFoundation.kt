package app.host.delivery

// Passed cases are joined with the record separator (U+001E), the inputs with the unit separator (U+001F).
fun foundationProofInputsHash(
    request: DeliveryFoundationRequest,
    authority: DeliveryAuthority,
): String = deliveryHash(listOf(
    request.candidateManifestSha256,
    request.platformManifestSha256,
    request.reviewReceiptSha256,
    request.minimumExecutedTests.toString(),
    request.requiredPassedCases.sorted().joinToString("\u001E"),
    deliveryJson.encodeToString(DeliveryAuthority.serializer(), authority),
).joinToString("\u001F"))
