/*
 * Builds a search request from optional query parameters and responds with whatever the service's
 * search returns. Enum, boolean and number filters that fail to parse become null or a default
 * instead of producing an error.
 */
package app.host.mentalthinking

import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import app.shared.contracts.http.MentalThinkingSearchRequest

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.searchMentalThinking(mentalThinkingService: MentalThinkingService) {
    val query = call.request.queryParameters["query"] ?: ""
    val req = MentalThinkingSearchRequest(
        query = query,
        recordType = call.request.queryParameters["recordType"]?.let {
            // An unknown or differently cased name, such as recordType=foo, becomes null here
            // rather than a 400 response.
            runCatching { MentalThinkingRecordTypeDto.valueOf(it) }.getOrNull()
        },
        state = call.request.queryParameters["state"]?.let {
            runCatching { MentalThinkingRecordStateDto.valueOf(it) }.getOrNull()
        },
        freshness = call.request.queryParameters["freshness"]?.let {
            runCatching { FreshnessStateDto.valueOf(it) }.getOrNull()
        },
        owner = call.request.queryParameters["owner"],
        tag = call.request.queryParameters["tag"],
        conversationId = call.request.queryParameters["conversationId"],
        instructionId = call.request.queryParameters["instructionId"],
        sessionId = call.request.queryParameters["sessionId"],
        repositoryId = call.request.queryParameters["repositoryId"],
        hasConflict = call.request.queryParameters["hasConflict"]?.toBooleanStrictOrNull(),
        needsReview = call.request.queryParameters["needsReview"]?.toBooleanStrictOrNull(),
        limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
    )
    // The result goes out with the default status, because no failure case is mapped in this
    // handler.
    call.respond(mentalThinkingService.search(req))
}
