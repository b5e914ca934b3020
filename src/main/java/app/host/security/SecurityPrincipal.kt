package app.host.security

import app.shared.domain.AuthenticatedHuman
import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey

/** The authenticated caller of a request, attached to the call by the authentication interceptor. */
data class SecurityPrincipal(val human: AuthenticatedHuman)

/**
 * The interceptor that attaches the principal and the readers below must use this same key.
 * getOrNull gives null for a call that has none instead of throwing.
 */
val securityPrincipalKey: AttributeKey<SecurityPrincipal> = AttributeKey("app.host.security.principal")

/** The principal authenticated for this call, or null when none was attached. */
fun ApplicationCall.securityPrincipal(): SecurityPrincipal? = attributes.getOrNull(securityPrincipalKey)

/** The same lookup for callers that pass the call explicitly. */
@JvmName("securityPrincipalOf")
fun securityPrincipal(call: ApplicationCall): SecurityPrincipal? = call.securityPrincipal()
