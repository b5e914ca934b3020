package app.host.seed

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

fun Routing.localAiFirstRunRoutes(service: LocalAiFirstRunService) {
    route("/api/local-ai") {
        get("/status") {
            // no-store stops clients and proxies from caching progress snapshots, so each poll
            // reads the current setup state.
            call.response.header(HttpHeaders.CacheControl, "no-store")
            call.respond(HttpStatusCode.OK, service.status())
        }

        post("/setup") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // An unreadable or missing body is treated like an empty one
            val rawBody = runCatching { call.receiveText() }.getOrDefault("").trim()
            // An empty body falls back to the DTO's default values, so a bare POST starts setup
            // with the default forceRedownload.
            val payload = if (rawBody.isEmpty()) {
                LocalAiSetupRequestDto()
            } else {
                try {
                    // A fresh Json instance is built on each request; ignoreUnknownKeys lets
                    // clients send extra fields without getting a 400.
                    Json { ignoreUnknownKeys = true }.decodeFromString(LocalAiSetupRequestDto.serializer(), rawBody)
                } catch (e: SerializationException) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ErrorResponse(
                            code = "VALIDATION_ERROR",
                            message = "Malformed local AI setup request payload.",
                        ),
                    )
                    // Without this return the handler would go on to respond a second time after
                    // the 400 has been sent.
                    return@post
                }
            }
            try {
                call.respond(HttpStatusCode.OK, service.startSetup(payload.forceRedownload))
            } catch (e: LocalAiOperationException) {
                // The service chooses the HTTP status and error code through the exception; its
                // status must be a number that HttpStatusCode.fromValue accepts.
                call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(code = e.code, message = e.message))
            }
        }

        post("/cancel") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // Cancel is not wrapped in a try block, so any exception it throws escapes this
            // handler instead of becoming an ErrorResponse.
            call.respond(HttpStatusCode.OK, service.cancelSetup())
        }

        post("/verify") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            try {
                call.respond(HttpStatusCode.OK, service.verifyAndActivate())
            } catch (e: LocalAiOperationException) {
                call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(code = e.code, message = e.message))
            }
        }

        post("/restart") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            try {
                call.respond(HttpStatusCode.OK, service.restartRuntime())
            } catch (e: LocalAiOperationException) {
                call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(code = e.code, message = e.message))
            }
        }

        delete("/model") {
            call.response.header(HttpHeaders.CacheControl, "no-store")
            call.respond(HttpStatusCode.OK, service.removeModel())
        }
    }
}
