package app.host.commercial

/** Signals an illegal provisioning transition. */
class IllegalProvisioningTransition(message: String) : IllegalStateException(message)
