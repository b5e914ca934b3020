/*
 * Each invocation calls pairingDisplayName() afresh, through a () -> String singleton.
 */
package app.host

internal object PairingModuleDisplayNameProvider : () -> String {
    override fun invoke(): String = pairingDisplayName()
}
