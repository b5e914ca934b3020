/*
 * Resolves the version and build number once from system properties, falling back to fixed
 * defaults when a value is absent or malformed, and registers the staff quality-report routes. In
 * hosted mode, each of the four GET routes first answers 401 to a request whose principal lacks a
 * human identity. The detail and download routes look up one report by its trimmed path id and
 * answer 404 when the lookup returns null, otherwise sending JSON, a JSON attachment or PDF bytes.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.route

/**
 * Version de Colter, resuelta a partir de las propiedades del sistema.
 */
object ColterVersion {
    /**
     * Computed once, when the object is first accessed; a property of " 2.4.0 " yields "2.4.0",
     * while "2.4" yields the default.
     */
    val VERSION: String = resolveColterVersion(
        System.getProperty("colter.app.version"),
    )

    /**
     * "0042" fails the pattern and becomes the default "1".
     */
    val BUILD_NUMBER: String = resolveColterBuildNumber(
        System.getProperty("colter.build.number"),
    )

    /**
     * With version 2.4.0 and build 17, this gives "2.4.0 build 17".
     */
    fun getFullVersion(): String = "$VERSION build $BUILD_NUMBER"
}

private const val DEFAULT_VERSION = "0.1.0"
private const val DEFAULT_BUILD_NUMBER = "1"

/**
 * Accepts digits-only major.minor.patch with an optional suffix after '-' or '+' of letters,
 * digits, dots and hyphens, so "1.2.3-rc.1" matches but "v1.2.3" does not.
 */
private val semanticVersion = Regex(
    """^[0-9]+\.[0-9]+\.[0-9]+(?:[-+][0-9A-Za-z.-]+)?$"""
)

/**
 * "10" matches, while "0" and "010" do not.
 */
private val positiveBuildNumber = Regex("""^[1-9][0-9]*$""")

/**
 * Trims before matching, so a null or non-matching value returns DEFAULT_VERSION instead of
 * failing.
 */
fun resolveColterVersion(value: String?): String =
    value?.trim()?.takeIf { it.matches(semanticVersion) } ?: DEFAULT_VERSION

fun resolveColterBuildNumber(value: String?): String =
    value?.trim()?.takeIf { it.matches(positiveBuildNumber) } ?: DEFAULT_BUILD_NUMBER

fun Routing.qualityAssuranceReportingRoutes(
    coordinator: AccountAuthCoordinator
) {
    route("/api/hq/staff/reporting/quality") {
        get("assets") {
            // Outside hosted mode, the register is served without any principal check.
            if (coordinator.hostedMode()) {
                val principal = call.securityPrincipal()
                // A principal without a human identity is refused the same way as a missing one.
                if (principal?.human == null) {
                    call.respond(
                        HttpStatusCode.Unauthorized,
                        ErrorResponse("UNAUTHENTICATED", "Staff authentication required")
                    )
                    // Ends the handler so no report is sent after the 401.
                    return@get
                }
            }

            call.respond(HttpStatusCode.OK, ColterQualityAssuranceReportRenderer.buildRegisterResponse())
        }

        get("assets/{assetId}") {
            if (coordinator.hostedMode()) {
                val principal = call.securityPrincipal()
                if (principal?.human == null) {
                    call.respond(
                        HttpStatusCode.Unauthorized,
                        ErrorResponse("UNAUTHENTICATED", "Staff authentication required")
                    )
                    return@get
                }
            }

            // A missing parameter becomes an empty id that still goes to the lookup; only a null
            // result produces 404.
            val assetId = call.parameters["assetId"]?.trim().orEmpty()
            val asset = ColterQualityAssuranceReportRenderer.findAssetReport(assetId)
            if (asset == null) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Quality asset report not found"))
                return@get
            }

            call.respond(HttpStatusCode.OK, asset)
        }

        get("assets/{assetId}/report.json") {
            if (coordinator.hostedMode()) {
                val principal = call.securityPrincipal()
                if (principal?.human == null) {
                    call.respond(
                        HttpStatusCode.Unauthorized,
                        ErrorResponse("UNAUTHENTICATED", "Staff authentication required")
                    )
                    return@get
                }
            }

            val assetId = call.parameters["assetId"]?.trim().orEmpty()
            val asset = ColterQualityAssuranceReportRenderer.findAssetReport(assetId)
            if (asset == null) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Quality asset report not found"))
                return@get
            }

            // The header is set before respondText because the response is committed once the body
            // is sent.
            call.response.header(
                HttpHeaders.ContentDisposition,
                "attachment; filename=\"${asset.jsonReportFileName}\""
            )
            call.respondText(
                text = ColterQualityAssuranceReportRenderer.renderAssetJson(asset),
                contentType = ContentType.Application.Json,
                status = HttpStatusCode.OK
            )
        }

        get("assets/{assetId}/report.pdf") {
            if (coordinator.hostedMode()) {
                val principal = call.securityPrincipal()
                if (principal?.human == null) {
                    call.respond(
                        HttpStatusCode.Unauthorized,
                        ErrorResponse("UNAUTHENTICATED", "Staff authentication required")
                    )
                    return@get
                }
            }

            val assetId = call.parameters["assetId"]?.trim().orEmpty()
            val asset = ColterQualityAssuranceReportRenderer.findAssetReport(assetId)
            if (asset == null) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Quality asset report not found"))
                return@get
            }

            // The PDF is rendered only once the asset is found, so unknown ids never reach the
            // renderer.
            val rendered = ColterQualityAssuranceReportRenderer.renderPdf(asset)

            call.response.header(
                HttpHeaders.ContentDisposition,
                "attachment; filename=\"${asset.pdfReportFileName}\""
            )
            call.respondBytes(
                bytes = rendered.pdfBytes,
                contentType = ContentType.Application.Pdf,
                status = HttpStatusCode.OK
            )
        }
    }
}
