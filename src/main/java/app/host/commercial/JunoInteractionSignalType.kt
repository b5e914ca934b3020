/*
 * Lists thirteen signal kinds; because the enum is @Serializable, each value is encoded by its
 * constant name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Renaming a constant changes its serialized name and breaks decoding of previously encoded data.
 */
@Serializable
enum class JunoInteractionSignalType {
    QUESTION,
    FEEDBACK,
    POSITIVE_COMMENT,
    CRITICISM,
    PRODUCT_INTEREST,
    COMMERCIAL_INTENT,
    SUPPORT_REQUEST,
    FEATURE_REQUEST,
    PARTNERSHIP_SIGNAL,
    ADVOCACY,
    SPAM,
    ABUSE,
    UNKNOWN;
}
