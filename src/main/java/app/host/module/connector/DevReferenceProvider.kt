/*
 * Serves canned HTTP responses for a development connector and parses such bodies back into a
 * ResultPage. The response is chosen per request by the x-colter-scenario header. respond picks a
 * DevProviderScenario and waits first when it is TIMEOUT. It then builds one of: a paged read
 * body, a created-record body, a fixed error status with a small JSON error body, a malformed or
 * oversized 200 body, or a timed-out marker. parsePage and its helpers rely on the flat shape of
 * these bodies, using index searches and regexes instead of a JSON library.
 */
package app.host.module.connector

import app.shared.domain.ResultPage
import kotlinx.coroutines.delay
import java.util.UUID

object DevReferenceProvider {

    suspend fun respond(request: SafeHttpRequest): SafeHttpResponse {
        // A missing header means READ_OK. An unknown name also falls back to READ_OK, because
        // valueOf throws and runCatching turns that into the default, so any header value produces
        // a response.
        val scenarioName = request.headers["x-colter-scenario"] ?: "READ_OK"
        val scenario = runCatching {
            DevProviderScenario.valueOf(scenarioName)
        }.getOrDefault(DevProviderScenario.READ_OK)

        // Only TIMEOUT suspends here. Keeping the wait in a separate when lets the second when
        // stay a single expression that returns a response for every scenario.
        when (scenario) {
            DevProviderScenario.TIMEOUT -> {
                // Simulate a slow response that exceeds typical timeouts.
                delay(10_000L)
            }
            else -> { /* proceed below */ }
        }

        return when (scenario) {
            DevProviderScenario.READ_OK -> okResponse(readBody(request))
            DevProviderScenario.WRITE_OK -> okResponse(writeBody(request))
            DevProviderScenario.AUTH_EXPIRED -> SafeHttpResponse(
                status = 401,
                headers = emptyMap(),
                body = """{"error":"invalid_grant"}""",
            )
            DevProviderScenario.FORBIDDEN -> SafeHttpResponse(
                status = 403,
                headers = emptyMap(),
                body = """{"error":"forbidden"}""",
            )
            DevProviderScenario.NOT_FOUND -> SafeHttpResponse(
                status = 404,
                headers = emptyMap(),
                body = """{"error":"not_found"}""",
            )
            DevProviderScenario.CONFLICT -> SafeHttpResponse(
                status = 409,
                headers = emptyMap(),
                body = """{"error":"conflict"}""",
            )
            // The value 5 is in seconds; a caller that converts it to milliseconds gets 5000.
            DevProviderScenario.RATE_LIMITED -> SafeHttpResponse(
                status = 429,
                headers = mapOf("Retry-After" to "5"),
                body = """{"error":"rate_limited"}""",
            )
            DevProviderScenario.BAD_REQUEST -> SafeHttpResponse(
                status = 400,
                headers = emptyMap(),
                body = """{"error":"bad_request"}""",
            )
            DevProviderScenario.SERVER_ERROR -> SafeHttpResponse(
                status = 500,
                headers = emptyMap(),
                body = """{"error":"server_error"}""",
            )
            // HTTP status 200 with an unparseable body, so the failure only shows up when a caller
            // parses the body.
            DevProviderScenario.MALFORMED -> SafeHttpResponse(
                status = 200,
                headers = emptyMap(),
                body = "{not valid json",
            )
            DevProviderScenario.LARGE_RESPONSE -> SafeHttpResponse(
                status = 200,
                headers = emptyMap(),
                body = largeBody(),
            )
            // Status 0 and an empty body carry no data, so timedOut is the only signal in this
            // result.
            DevProviderScenario.TIMEOUT -> {
                // Reached after the delay above; signals a timed-out response.
                SafeHttpResponse(
                    status = 0,
                    headers = emptyMap(),
                    body = "",
                    timedOut = true,
                )
            }
        }
    }

    private fun okResponse(body: String): SafeHttpResponse =
        SafeHttpResponse(
            status = 200,
            headers = mapOf("Content-Type" to "application/json"),
            body = body,
        )

    /**
     * Returns three records starting at the numeric cursor header, or at 0 when the header is
     * missing or not an integer. For example, cursor 3 gives rec-3, rec-4 and rec-5 with amounts
     * 300, 400 and 500, and nextCursor 6.
     */
    private fun readBody(request: SafeHttpRequest): String {
        val cursor = request.headers["x-colter-cursor"]?.toIntOrNull() ?: 0
        val items = (0..2).joinToString(",", "[", "]") { i ->
            """{"id":"rec-${cursor + i}","name":"Record ${cursor + i}","amount":${(cursor + i) * 100}}"""
        }
        // hasMore is true while the next cursor is below 9, so paging 0, 3, 6 yields nine records
        // and the third page reports nextCursor 9 with hasMore false.
        return """{"items":$items,"nextCursor":${cursor + 3},"hasMore":${cursor + 3 < 9}}"""
    }

    private fun writeBody(request: SafeHttpRequest): String {
        // Takes the first 8 characters of a random UUID, so every call returns a different id.
        val id = "rec-${UUID.randomUUID().toString().take(8)}"
        return """{"id":"$id","status":"created","acknowledged":true}"""
    }

    private fun largeBody(): String {
        // Pads one item with 200,000 characters so the body exceeds 200,000 characters in total.
        val padding = "x".repeat(200_000)
        return """{"items":[{"id":"large","data":"$padding"}],"hasMore":false}"""
    }

    /**
     * Returns an empty page for the MALFORMED scenario, a blank body, or a body not starting with
     * '{'. An error body such as {"error":"forbidden"} passes those checks but yields no items, a
     * null nextCursor and hasMore false.
     */
    fun parsePage(body: String, scenario: DevProviderScenario): ResultPage {
        if (scenario == DevProviderScenario.MALFORMED || body.isBlank() || !body.startsWith("{")) {
            return ResultPage.empty()
        }
        // Very simple manual JSON field extraction for the dev provider.
        val items = parseItems(body)
        val nextCursor = extractInt(body, "nextCursor")
        val hasMore = extractBool(body, "hasMore")
        return ResultPage(items = items, nextCursor = nextCursor?.toString(), hasMore = hasMore)
    }

    private fun parseItems(body: String): List<Map<String, String>> {
        // Takes the first "items" key, the first '[' after it and the first ']' after that. This
        // works only because the items hold no nested arrays.
        val itemsStart = body.indexOf("\"items\"")
        if (itemsStart < 0) return emptyList()
        val arrayStart = body.indexOf('[', itemsStart)
        val arrayEnd = body.indexOf(']', arrayStart)
        if (arrayStart < 0 || arrayEnd < 0) return emptyList()
        val array = body.substring(arrayStart + 1, arrayEnd)
        // Matches each {...} object that has no inner braces, one per item.
        val itemRegex = Regex("""\{[^}]*\}""")
        return itemRegex.findAll(array).map { match ->
            val obj = match.value
            // For {"id":"rec-0","name":"Record 0","amount":0}, this yields id→rec-0, name→Record 0
            // and amount→0. Quotes around a value are optional, and a value stops at a quote,
            // comma or closing brace.
            val fieldRegex = Regex("""\"(\w+)\":\"?([^\",}]*)\"?""")
            fieldRegex.findAll(obj).associate { fm ->
                fm.groupValues[1] to fm.groupValues[2]
            }
        }.toList()
    }

    private fun extractInt(body: String, key: String): Int? {
        // Uses the first match anywhere in the body and only matches unsigned digits, so a missing
        // or negative value gives null.
        val regex = Regex(""""$key"\s*:\s*(\d+)""")
        return regex.find(body)?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun extractBool(body: String, key: String): Boolean {
        val regex = Regex(""""$key"\s*:\s*(true|false)""")
        // A missing key or a value other than true or false reads as false.
        return regex.find(body)?.groupValues?.get(1)?.toBoolean() ?: false
    }
}
