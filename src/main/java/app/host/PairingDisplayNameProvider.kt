/*
 * Exposes pairingDisplayName() as a no-argument function object returning the name.
 */
package app.host

internal object PairingDisplayNameProvider : () -> String {
    override fun invoke(): String = pairingDisplayName()
}
