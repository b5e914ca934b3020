package app.host.delivery

/** One page of provider items together with the cursor for the next page. */
data class DeliveryProviderPage(
    val items: List<Map<String, String>>,
    val cursor: String?,
    val hasMore: Boolean,
)
