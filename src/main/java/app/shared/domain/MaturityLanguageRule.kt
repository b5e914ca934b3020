package app.shared.domain

import kotlinx.serialization.Serializable

/** Language allowed and forbidden when describing a capability at one product maturity. */
@Serializable
data class MaturityLanguageRule(
    val maturity: ProductMaturityState,
    val permittedLanguage: List<String>,
    val prohibitedLanguage: List<String>,
    val requiresEnvironmentQualification: Boolean,
)
