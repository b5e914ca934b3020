package app.host.module.controlplane

/** A hosted runtime whose commercial enforcement is not configured refuses to start; [code] names the gap. */
class CommercialEnforcementConfigurationException(
    val code: String,
    message: String,
) : IllegalStateException(message)
