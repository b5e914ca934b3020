package app.host.commercial

import kotlinx.serialization.Serializable

/** AI/ML governance flags for how Xero customer data may be used and processed. */
@Serializable data class CalderXeroAiGovernanceDto(
    /** The Xero developer terms revision these rules were reviewed against. */
    val termsVersion: String = "XERO_DEVELOPER_PLATFORM_TERMS_2025_12_04",
    /** Xero customer data must not be used to train or fine-tune any AI/ML model. */
    val aiTrainingProhibited: Boolean = true,
    /** Sharing Xero customer data with an external model/provider requires explicit customer
     *  consent and zero-data-retention provider terms. */
    val externalModelRequiresConsentAndZeroRetention: Boolean = true,
    /** Whether any Xero data is sent to an external AI model/provider. False by default. */
    val externalModelDataSharingEnabled: Boolean = false,
    /** Summary of how Xero data is processed. */
    val processingMode: String = "DETERMINISTIC_IN_PROCESS_NO_MODEL_TRAINING",
    /** Whether live Xero developer-app credentials are configured. */
    val liveCredentialsConfigured: Boolean = false,
    /** Machine-readable credential status. */
    val liveCredentialStatus: String = "MISSING_XERO_DEVELOPER_APP_CREDENTIALS",
    val missingConfigurationKeys: List<String> = listOf("CALDER_XERO_CLIENT_ID", "CALDER_XERO_CLIENT_SECRET"),
    /** Plain-English compliance summary. */
    val complianceSummary: String = "Customer Xero accounting data is isolated per tenant, never used for AI model training or fine-tuning, and only processed deterministically in-process unless explicit customer authorisation and zero-data-retention provider terms are active.",
)
