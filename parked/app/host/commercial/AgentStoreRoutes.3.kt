package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.serialization.json.Json

private val agentStoreJson: Json = Json {
    configureAgentStoreJson(this)
}

private suspend fun ApplicationCall.forwardAndRespondStoreJson(
    coordinator: AccountAuthCoordinator,
    caller: VerifiedStoreCallerContext,
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String? = null,
    idempotencyKey: String? = null
) {
    val hostedCaller = caller.hostedCaller
    val correlationId = agentStoreCorrelationId()
    when (
        val upstream = forwardAgentStoreControlPlaneRequest(
            coordinator = coordinator,
            method = method,
            controlPlanePath = controlPlanePath,
            canonicalJsonBody = canonicalJsonBody,
            hostedCaller = hostedCaller,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey
        )
    ) {
        is AccountAuthControlPlaneResult.Failure -> {
            response.status(HttpStatusCode.fromValue(upstream.status))
            respond(ErrorResponse(upstream.code, upstream.message))
        }

        is AccountAuthControlPlaneResult.Success -> {
            // A Success only means the request completed. A non-2xx upstream status is still
            // relayed to the client as an error body with that status.
            if (upstream.value.status !in 200..299) {
                val failure = parseControlPlaneError(upstream.value)
                response.status(HttpStatusCode.fromValue(failure.status))
                respond(ErrorResponse(failure.code, failure.message))
                return
            }

            // Anything that is not valid JSON, including an empty body, becomes a 502 instead of
            // passing raw text to the client.
            val payload = runCatching { agentStoreJson.parseToJsonElement(upstream.value.body) }.getOrNull()
            if (payload == null) {
                response.status(HttpStatusCode.BadGateway)
                respond(
                    ErrorResponse(
                        code = "CONTROL_PLANE_UNSAFE_RESPONSE",
                        message = "Control Plane returned an invalid JSON payload"
                    )
                )
                return
            }

            // The upstream 2xx code is kept, so 201 stays 201.
            response.status(HttpStatusCode.fromValue(upstream.value.status))
            respond(payload)
        }
    }
}

private fun resolveStoreDevicePlatform(
    call: ApplicationCall,
    bodyDevicePlatform: String? = null
): StoreDevicePlatformResolution {
    // Collection order sets precedence for first() below: the two headers, then the query
    // parameter, then the body. For example, the header "ios, web" gives IOS and WEB.
    val platforms = buildList {
        addAll(call.request.headers.getAll("X-Colter-Device-Platform").orEmpty())
        addAll(call.request.headers.getAll("X-Device-Platform").orEmpty())
        addAll(call.request.queryParameters.getAll("devicePlatform").orEmpty())
        if (bodyDevicePlatform != null) {
            add(bodyDevicePlatform)
        }
    }
        .flatMap { platform -> platform.split(',') }
        .map { platform -> platform.trim().uppercase() }
        .filter { platform -> platform.isNotBlank() }

    val hasIos = platforms.any { platform -> platform.startsWith("IOS") }
    val hasAndroid = platforms.any { platform -> platform.startsWith("ANDROID") }
    val hasNonMobile = platforms.any { platform ->
        !platform.startsWith("IOS") && !platform.startsWith("ANDROID")
    }
    // An empty list sets every flag false and leaves the platform null.
    val hasMobileConflict = (hasIos || hasAndroid) && hasNonMobile
    val hasCrossMobileConflict = hasIos && hasAndroid
    // iOS wins over Android, and any mobile platform wins over other reported values.
    val sanitizedPlatform = when {
        hasIos -> platforms.first { platform -> platform.startsWith("IOS") }
        hasAndroid -> platforms.first { platform -> platform.startsWith("ANDROID") }
        else -> platforms.firstOrNull()
    }

    return StoreDevicePlatformResolution(
        sanitizedPlatform,
        hasIos,
        hasAndroid,
        hasMobileConflict,
        hasCrossMobileConflict
    )
}

/**
 * Null, blank and unrecognised values fall back to the subscription channel. Only ONE_TIME and
 * ONE_OFF map to an order.
 */
private fun defaultRevolutChannelForBilling(billingModelOrCycle: String?): String {
    return when (billingModelOrCycle?.trim()?.uppercase()) {
        "ONE_TIME", "ONE_OFF" -> "REVOLUT_MERCHANT_ORDER"
        "MONTHLY_SUBSCRIPTION", "MONTHLY", "ANNUAL_SUBSCRIPTION", "ANNUAL", "YEARLY", "MONTH" -> "REVOLUT_MERCHANT_SUBSCRIPTION"
        else -> "REVOLUT_MERCHANT_SUBSCRIPTION"
    }
}
