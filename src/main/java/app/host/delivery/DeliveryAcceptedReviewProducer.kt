package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Serializable producer description; both version fields default to 1, the only value
 * requireSupported accepts.
 */
@Serializable data class DeliveryAcceptedReviewProducer(
    val producerVersion: Int = 1,
    val reviewSchemaVersion: Int = 1,
    val nativeRuntimeHash: String,
    val sourceTree: String,
    val installationRef: String,
    val installationSha256: String,
    val supportedFormats: Set<String>
) {
    fun requireSupported(format: String) {
        // Throws IllegalArgumentException unless both versions are 1, format is listed, and every
        // listed format is in DeliveryReviewControllerCompatibility.FORMATS; an empty set always
        // fails.
        require(producerVersion == 1 && reviewSchemaVersion == 1 && format in supportedFormats && supportedFormats.isNotEmpty() && supportedFormats.all { it in DeliveryReviewControllerCompatibility.FORMATS }) {
            "Unknown producer or unsupported review schema version; review cannot be downgraded"
        }
    }
}
