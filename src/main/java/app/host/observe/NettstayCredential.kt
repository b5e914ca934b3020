/*
 * Carries the Nettstay login email and password with internal-only access and a redacted toString.
 * Its environment loader returns null unless both values are set.
 */
package app.host.observe

class NettstayCredential internal constructor(
    internal val email: String,
    internal val password: String
) {
    init {
        require(email.isNotBlank()) { "Nettstay credential email is blank" }
        require(password.isNotBlank()) { "Nettstay credential password is blank" }
    }

    override fun toString(): String = "NettstayCredential(REDACTED)"

    companion object {
        fun fromEnvironment(): NettstayCredential? {
            // The email is trimmed but the password is used exactly as read, and only a blank
            // password is rejected.
            val email = System.getenv("COLTER_NETTSTAY_EMAIL")?.trim().orEmpty()
            val password = System.getenv("COLTER_NETTSTAY_PASSWORD").orEmpty()
            return if (email.isNotBlank() && password.isNotBlank()) {
                NettstayCredential(email, password)
            } else {
                null
            }
        }
    }
}
