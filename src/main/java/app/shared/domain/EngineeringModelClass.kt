package app.shared.domain

import kotlinx.serialization.Serializable

/** Engineering model classes; routing policies bind to these, never to a vendor. */
@Serializable
enum class EngineeringModelClass {
    /**
     * Serialized by constant name; renaming a class breaks stored values.
     */
    ENGINEERING_FAST,
    ENGINEERING_STANDARD,
    ENGINEERING_REPOSITORY_SCALE,
    ENGINEERING_DEEP,
    ENGINEERING_REVIEW,
    ENGINEERING_SECURITY_REVIEW,
}
