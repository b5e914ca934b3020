package app.shared.domain

/** Actions no CALDER customer mandate can ever grant; checked before any grant. */
object CalderCommercialProhibitions {
    /**
     * Exposed as a read-only Set; adding a prohibition means editing this list.
     */
    val DEFAULT_PROHIBITED: Set<String> = setOf(
        "move-money",
        "transfer-funds",
        "make-payment",
        "create-transactions",
        "approve-own-spend",
        "change-bank-details",
        "sign-contract",
        "file-tax-return",
        "modify-accounting-records",
        "delete-financial-records",
        "expose-financial-credentials",
        "grant-self-authority",
    )
}
