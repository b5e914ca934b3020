/*
 * Verifies remote customer credentials against a configured control-plane URL, and returns the
 * server's authority binding only when it matches the caller and is fresh. verify first checks
 * shape locally through wellFormed and the Identity pattern. It then builds a request URL from
 * baseUrl, allowing plain http only for loopback hosts, and sends a GET carrying the bearer token
 * plus session-family and device headers. A 200 body is accepted only at version 1, and only when
 * its identity fields and timestamps agree with the credentials and the injected clock. Every
 * outcome maps to PERMISSION_DENIED, CONTROL_PLANE_UNAVAILABLE or CONTROL_PLANE_RESPONSE_INVALID.
 */
package app.host.remote

import app.host.conversation.ServiceResult
import app.host.module.auth.HttpExecutor
import app.host.module.auth.TrustedEndpoint
import app.shared.contracts.http.RemoteCustomerAuthorityDto
import app.shared.contracts.http.RemoteCustomerCredentials
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RemoteConversationAuthorityClient(
    private val baseUrl: String,
    private val http: HttpExecutor,
    private val clock: Clock = Clock.System
) {
    /**
     * Extra server fields are ignored during decoding, so which formats are accepted is decided by
     * the explicit version check rather than by unknown keys.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun verify(
        deviceId: String,
        credentials: RemoteCustomerCredentials
    ): ServiceResult<RemoteCustomerAuthorityDto> {
        // Throws CancellationException if the caller was already cancelled, so no request is sent.
        coroutineContext.ensureActive()
        // Malformed input is refused before any network call. deviceId must match the same pattern
        // as the credential identity fields.
        if (!credentials.wellFormed() || !deviceId.matches(Identity)) {
            return ServiceResult.Failure("PERMISSION_DENIED", "Remote customer credentials are invalid")
        }
        // A null endpoint means baseUrl could not be used. This is reported as a configuration
        // failure, not as a denial.
        val endpoint = endpoint(deviceId, credentials)
            ?: return ServiceResult.Failure("CONTROL_PLANE_UNAVAILABLE", "Remote account verification is not configured")
        val response = http.get(
            endpoint,
            mapOf(
                "Authorization" to "Bearer ${credentials.accessToken}",
                "X-Colter-Session-Family" to credentials.sessionFamilyId,
                "X-Colter-Device-Id" to deviceId
            )
        )
        // Checked again after the request, so a cancellation during the call never produces a
        // result.
        coroutineContext.ensureActive()
        return when (response.status) {
            200 -> {
                val authority = try {
                    // The version is read from the raw tree before typed decoding. If the root is
                    // not an object, or version is not a primitive, jsonObject or jsonPrimitive
                    // throw IllegalArgumentException, which is caught below. A missing, null or
                    // non-integer version becomes null.
                    val version = json.parseToJsonElement(response.body).jsonObject["version"]?.jsonPrimitive?.intOrNull
                    // This return leaves verify itself, not just the try block.
                    if (version != 1) return invalidResponse()
                    json.decodeFromString<RemoteCustomerAuthorityDto>(response.body)
                } catch (_: SerializationException) {
                    return invalidResponse()
                } catch (_: IllegalArgumentException) {
                    return invalidResponse()
                }
                // With now=100000, validatedAt must lie in 70000..105000, and expiresAt must
                // exceed both now and validatedAt, within 30000 of validatedAt. validatedAt=95000
                // with expiresAt=120000 passes. expiresAt=130000 fails, because its 35000 lifetime
                // is over the limit.
                val now = clock.now().toEpochMilliseconds()
                // The binding must match the caller and be freshly validated with a short lifetime.
                if (authority.accountId != credentials.accountId ||
                    authority.sessionFamilyId != credentials.sessionFamilyId ||
                    authority.deviceId != deviceId ||
                    authority.installationId != credentials.installationId ||
                    authority.tenantId != credentials.tenantId ||
                    authority.validatedAtEpochMillis !in now - MaxAgeMs..now + ClockSkewMs ||
                    authority.expiresAtEpochMillis <= now ||
                    authority.expiresAtEpochMillis <= authority.validatedAtEpochMillis ||
                    authority.expiresAtEpochMillis - authority.validatedAtEpochMillis > MaxTtlMs
                ) return invalidResponse()
                ServiceResult.Ok(authority)
            }
            // A 404 is reported as the same denial as 401 and 403. Any other status, including
            // other 2xx codes, falls to unavailable.
            401, 403, 404 -> ServiceResult.Failure(
                "PERMISSION_DENIED",
                "Remote account, device or company access was denied"
            )
            else -> ServiceResult.Failure(
                "CONTROL_PLANE_UNAVAILABLE",
                "Remote account verification is unavailable"
            )
        }
    }

    /**
     * One result is shared by unparseable bodies, wrong versions and bindings that fail the
     * cross-checks.
     */
    private fun invalidResponse() = ServiceResult.Failure(
        "CONTROL_PLANE_RESPONSE_INVALID",
        "Remote account verification returned an invalid binding"
    )

    /**
     * Returns null for any base URL it refuses, and verify turns that into a configuration
     * failure.
     */
    private fun endpoint(
        deviceId: String,
        credentials: RemoteCustomerCredentials
    ): TrustedEndpoint? {
        val uri = try {
            // Surrounding whitespace is trimmed first, and a syntax error yields null.
            URI(baseUrl.trim())
        } catch (_: URISyntaxException) {
            return null
        }
        val host = uri.host ?: return null
        val loopback = host.lowercase() in setOf("localhost", "127.0.0.1", "[::1]", "::1")
        // Because && binds tighter than ||, the last clause fails only when the scheme is neither
        // https nor http on a loopback host. User info, query, fragment and any "." or ".." path
        // segment are also refused.
        if (uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
            uri.rawPath.orEmpty().split('/').any { it == "." || it == ".." } ||
            uri.scheme != "https" && !(uri.scheme == "http" && loopback)
        ) return null
        // URLEncoder applies form encoding. Under the Identity pattern only ':' changes, so
        // "dev:1" becomes "dev%3A1".
        val path = "/devices/${encode(deviceId)}/remote-context" +
            "?tenantId=${encode(credentials.tenantId)}" +
            "&installationId=${encode(credentials.installationId)}"
        return TrustedEndpoint(
            "${uri.toASCIIString().trimEnd('/')}$path",
            host
        )
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8)

    private companion object {
        // Identical to the pattern used in wellFormed, and applied here to the device id.
        val Identity = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,199}")
        // validatedAt may run up to this far ahead of the local clock.
        const val ClockSkewMs = 5L * 1_000L
        // The oldest validatedAt that is accepted, measured back from now.
        const val MaxAgeMs = 30L * 1_000L
        // The longest accepted gap between validatedAt and expiresAt.
        const val MaxTtlMs = 30L * 1_000L
    }
}
