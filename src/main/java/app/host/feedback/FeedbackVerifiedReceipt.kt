package app.host.feedback

/** 단일 외부 대상의 payload 단위 검증 수신 증거입니다. */
data class FeedbackVerifiedReceipt(
    val receiptId: String,
    val tenantId: String,
    val submissionId: String,
    val routeId: String,
    val receiverRef: String,
    val configurationVersion: String,
    val payloadDigest: String,
    val deliveredAtMillis: Long,
)
