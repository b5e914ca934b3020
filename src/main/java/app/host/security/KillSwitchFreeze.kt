/*
 * Declares seven plain enum constants that carry no fields or methods of their own.
 */
package app.host.security

/** Kill-switch scopes. */
enum class KillSwitchFreeze {
    GLOBAL_EXTERNAL_ACTION_FREEZE,
    EXECUTIVE_FREEZE,
    TENANT_FREEZE,
    PAYMENT_FREEZE,
    OUTREACH_FREEZE,
    MODEL_PROVIDER_DISABLE,
    INTEGRATION_DISABLE
}
