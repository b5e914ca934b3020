package app.host.commercial

/** Signal category. */
enum class JunoSignalCategory { REPUTATION, COMMERCIAL, PRODUCT_FEEDBACK, RELATIONSHIP_RISK, ADVOCACY }
