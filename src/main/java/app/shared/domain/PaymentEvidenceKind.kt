package app.shared.domain

import kotlinx.serialization.Serializable

/** SYNTHETIC evidence is accepted only in RUNTIME_PROOF. */
@Serializable
enum class PaymentEvidenceKind { EXTERNAL_VERIFIED, SYNTHETIC }
