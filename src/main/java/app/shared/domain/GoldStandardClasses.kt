package app.shared.domain

/** Artifact classes that have a governed gold-standard reference. */
object GoldStandardClasses {
    /** Customer-facing commercial briefing (no customer data). */
    const val GS_01: String = "GS-01-COMMERCIAL-BRIEFING"

    /** Financial operating baseline report built from a customer's authorised data. */
    const val GS_02: String = "GS-02-FINANCIAL-OPERATING-BASELINE"
}
