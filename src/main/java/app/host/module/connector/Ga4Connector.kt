/*
 * Runs read-only GA4 capabilities for a connection: listing account properties through the admin
 * base, running typed reports, and reading dimension and metric metadata through the data base.
 * execute checks the capability key, resolves a credential to one token, then dispatches to a
 * handler. Each handler validates its input before any request and sends a SafeHttpRequest through
 * context.http. Results pass a fixed chain: timed out becomes PROVIDER_TIMEOUT, a response that is
 * not isOk goes to mapError, an unparseable body becomes PROVIDER_RESPONSE_INVALID, and success is
 * flattened into string maps, recorded as evidence and counted as one usage unit. Pagination state
 * travels inside PaginationCursor strings bound to tenant, connection and capability, holding
 * either an admin page token or a report row offset.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate

// Maps every element, or returns null as soon as one maps to null.
private inline fun <T, R> Iterable<T>.mapOrNull(transform: (T) -> R?): List<R>? {
    val result = mutableListOf<R>()
    for (item in this) {
        val mapped = transform(item) ?: return null
        result.add(mapped)
    }
    return result
}

/**
 * GA4 Data and Admin connector. Only read-only capabilities are exposed.
 */
class Ga4Connector : ModuleConnector {
    override val moduleKey: String = MODULE_KEY
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult {
        // The capability is checked before the credential is resolved, so an unknown key fails
        // with CAPABILITY_NOT_FOUND without touching the credential.
        if (context.capabilityKey !in KNOWN_CAPABILITIES) return fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        val credential = context.credential.resolve()
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for ga4 connection")
        // The first non-null of accessToken, bearerToken and apiKey is used, and it is always sent
        // as a Bearer Authorization header.
        val token = credential.accessToken ?: credential.bearerToken ?: credential.apiKey
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "ga4 credential has no usable token")
        // The else branch is needed because a when over a String must be exhaustive. It can only
        // be reached if this when and KNOWN_CAPABILITIES stop listing the same keys.
        return when (context.capabilityKey) {
            CAP_PROPERTIES_READ -> listProperties(context, token, input)
            CAP_REPORTS_RUN -> runGenericReport(context, token, input)
            CAP_TRAFFIC_READ -> runPresetReport(context, token, input, TRAFFIC_REPORT)
            CAP_ACQUISITION_READ -> runPresetReport(context, token, input, ACQUISITION_REPORT)
            CAP_ENGAGEMENT_READ -> runPresetReport(context, token, input, ENGAGEMENT_REPORT)
            CAP_CONVERSIONS_READ -> runPresetReport(context, token, input, CONVERSIONS_REPORT)
            CAP_DIMENSIONS_READ -> getMetadata(context, token, input, "dimensions")
            CAP_METRICS_READ -> getMetadata(context, token, input, "metrics")
            else -> fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
    }

    private suspend fun listProperties(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        val suppliedCursor = input["cursor"]?.takeIf(String::isNotBlank)
        // A blank cursor counts as none. A non-blank cursor must decode to a pageToken state, or
        // the call fails with invalidCursor before any request is sent.
        val pageToken = suppliedCursor?.let { resolvePageToken(context, it) ?: return invalidCursor() }
        val path = buildString {
            append("v1beta/accountSummaries?pageSize=$PROPERTY_PAGE_SIZE")
            // The page token is provider text placed in a query string, so it is URL-encoded.
            pageToken?.let { append("&pageToken=").append(URLEncoder.encode(it, StandardCharsets.UTF_8)) }
        }
        val response = execute(context, adminGet(path, token)) ?: return timeout()
        if (!response.isOk) return mapError(response)
        val root = parseObject(response.body) ?: return malformed()
        // A missing or non-array accountSummaries makes the whole response malformed. Malformed
        // entries inside it are skipped instead.
        val summaries = root["accountSummaries"] as? JsonArray ?: return malformed()
        // One timestamp is taken per page, so every item on it carries the same
        // freshnessEpochMillis.
        val retrievedAt = System.currentTimeMillis()
        // Flattens account summaries into one item per property, repeating the account fields on
        // each. Non-object entries and summaries without propertySummaries are skipped.
        val items = buildList {
            for (summaryElement in summaries) {
                val summary = summaryElement as? JsonObject ?: continue
                val propertySummaries = summary["propertySummaries"] as? JsonArray ?: continue
                for (propertyElement in propertySummaries) {
                    val property = propertyElement as? JsonObject ?: continue
                    // "properties/123" becomes "123"; a property without a numeric id is dropped
                    // from both the items and the evidence.
                    val propertyId = canonicalPropertyId(str(property, "property")) ?: continue
                    add(
                        mapOf(
                            "account" to str(summary, "account"),
                            "accountDisplayName" to str(summary, "displayName"),
                            "property" to str(property, "property"),
                            "propertyId" to propertyId,
                            "propertyDisplayName" to str(property, "displayName"),
                            "propertyType" to str(property, "propertyType"),
                            "freshnessEpochMillis" to retrievedAt.toString(),
                        ).filterValues(String::isNotEmpty),
                    )
                    context.evidence.recordProviderEntityRef("ga4:property:$propertyId")
                }
            }
        }
        val nextPageToken = str(root, "nextPageToken")
        // An empty or missing nextPageToken means the last page, giving a null cursor and hasMore
        // false. Otherwise the token is stored as "pageToken:<token>" for resolvePageToken to
        // recognise.
        val nextCursor = nextPageToken.takeIf(String::isNotEmpty)?.let {
            PaginationCursor.encode(context.tenantId, context.connectionId, context.capabilityKey, "pageToken:$it")
        }
        context.evidence.recordSummary("ga4 properties read count=${items.size} retrievedAtEpochMillis=$retrievedAt")
        return ok(context, items, nextCursor)
    }

    private suspend fun runGenericReport(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        // Both lists are required for the generic report and must come from the allowlists. The
        // preset capabilities skip this step and use fixed definitions.
        val metrics = parseFields(input["metrics"], SAFE_METRICS)
            ?: return fail(CapabilityError.INVALID_INPUT, "metrics must be a non-empty GA4 metric allowlist")
        val dimensions = parseFields(input["dimensions"], SAFE_DIMENSIONS)
            ?: return fail(CapabilityError.INVALID_INPUT, "dimensions must be a non-empty GA4 dimension allowlist")
        return runReport(context, token, input, ReportDefinition(metrics, dimensions))
    }

    private suspend fun runPresetReport(context: ConnectorExecutionContext, token: String, input: Map<String, String>, definition: ReportDefinition): ConnectorOperationResult =
        runReport(context, token, input, definition)

    private suspend fun runReport(context: ConnectorExecutionContext, token: String, input: Map<String, String>, definition: ReportDefinition): ConnectorOperationResult {
        // Property id, dates, limit and cursor are all validated before any request, so bad input
        // never reaches GA4.
        val propertyId = canonicalPropertyId(input["propertyId"])
            ?: return fail(CapabilityError.INVALID_INPUT, "propertyId must be a numeric GA4 property id")
        val dateRange = resolveDateRange(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "startDate and endDate must be ISO YYYY-MM-DD or an approved relative GA4 date")
        val limit = resolveLimit(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "limit must be an integer from 1 to $MAX_REPORT_LIMIT")
        val offset = resolveOffset(context, input) ?: return invalidCursor()
        // A property id of 123 gives the path v1beta/properties/123:runReport.
        val request = dataPost("v1beta/properties/$propertyId:runReport", token, typedReportBody(dateRange, definition, limit, offset))
        val response = execute(context, request) ?: return timeout()
        if (!response.isOk) return mapError(response)
        val report = parseReport(response.body) ?: return malformed()
        // Rejects a rowCount below the requested offset, such as offset 200 with rowCount 150.
        // Also rejects a report claiming rows beyond the offset while returning none, which would
        // otherwise issue the same cursor forever.
        if (report.rowCount < offset || (report.rowCount > offset && report.rows.isEmpty())) return malformed()

        val retrievedAt = System.currentTimeMillis()
        // linkedMapOf keeps insertion order. The quota entries are appended after the fixed
        // metadata keys.
        val reportMetadata = linkedMapOf(
            "propertyId" to propertyId,
            "dateRange" to "${dateRange.startDate}..${dateRange.endDate}",
            "startDate" to dateRange.startDate,
            "endDate" to dateRange.endDate,
            "rowCount" to report.rowCount.toString(),
            "freshnessEpochMillis" to retrievedAt.toString(),
        )
        reportMetadata.putAll(report.quotaRemaining)
        // Each row becomes one map: dimension values, then metric values, then the metadata.
        // Because the metadata is written last, it wins on a key clash. parseReport has already
        // matched value counts to header counts, so the indexed reads stay in bounds.
        val items = report.rows.map { row ->
            buildMap {
                report.dimensionHeaders.forEachIndexed { index, name -> put(name, row.dimensionValues[index]) }
                report.metricHeaders.forEachIndexed { index, name -> put(name, row.metricValues[index]) }
                putAll(reportMetadata)
            }
        }
        // With rowCount 250 and limit 100, offset 0 returns 100 rows and the cursor "offset:100".
        // Offset 200 returns 50 rows, nextOffset is 250, which is not below 250, so no cursor is
        // issued.
        val nextOffset = offset + report.rows.size
        val nextCursor = nextOffset.takeIf { it < report.rowCount }?.let {
            PaginationCursor.encode(context.tenantId, context.connectionId, context.capabilityKey, "offset:$it")
        }
        context.evidence.recordProviderEntityRef("ga4:property:$propertyId")
        context.evidence.recordSummary(
            "ga4 report read property=$propertyId dateRange=${dateRange.startDate}..${dateRange.endDate} " +
                "rows=${report.rows.size}/${report.rowCount} retrievedAtEpochMillis=$retrievedAt",
        )
        return ok(context, items, nextCursor)
    }

    /**
     * One metadata request holds both arrays; collection selects "dimensions" or "metrics". The
     * result is never paginated, so the cursor is always null.
     */
    private suspend fun getMetadata(context: ConnectorExecutionContext, token: String, input: Map<String, String>, collection: String): ConnectorOperationResult {
        val propertyId = canonicalPropertyId(input["propertyId"])
            ?: return fail(CapabilityError.INVALID_INPUT, "propertyId must be a numeric GA4 property id")
        val response = execute(context, dataGet("v1beta/properties/$propertyId/metadata", token)) ?: return timeout()
        if (!response.isOk) return mapError(response)
        val root = parseObject(response.body) ?: return malformed()
        val fields = root[collection] as? JsonArray ?: return malformed()
        val retrievedAt = System.currentTimeMillis()
        // Non-object entries are dropped, and so are empty fields within each entry.
        val items = fields.mapNotNull { element ->
            val field = element as? JsonObject ?: return@mapNotNull null
            mapOf(
                "propertyId" to propertyId,
                "apiName" to str(field, "apiName"),
                "uiName" to str(field, "uiName"),
                "category" to str(field, "category"),
                "freshnessEpochMillis" to retrievedAt.toString(),
            ).filterValues(String::isNotEmpty)
        }
        context.evidence.recordProviderEntityRef("ga4:property:$propertyId")
        context.evidence.recordSummary("ga4 $collection metadata read property=$propertyId count=${items.size} retrievedAtEpochMillis=$retrievedAt")
        return ok(context, items, null)
    }

    /**
     * Limit and offset are sent as JSON strings. returnPropertyQuota asks GA4 for the
     * propertyQuota block that quotaRemaining reads.
     */
    private fun typedReportBody(dateRange: DateRange, definition: ReportDefinition, limit: Int, offset: Int): String = JsonObject(
        mapOf(
            "dateRanges" to JsonArray(listOf(JsonObject(mapOf("startDate" to JsonPrimitive(dateRange.startDate), "endDate" to JsonPrimitive(dateRange.endDate))))),
            "dimensions" to JsonArray(definition.dimensions.map { JsonObject(mapOf("name" to JsonPrimitive(it))) }),
            "metrics" to JsonArray(definition.metrics.map { JsonObject(mapOf("name" to JsonPrimitive(it))) }),
            "limit" to JsonPrimitive(limit.toString()),
            "offset" to JsonPrimitive(offset.toString()),
            "returnPropertyQuota" to JsonPrimitive(true),
        ),
    ).toString()

    /**
     * All-or-nothing: any malformed header or row returns null, and runReport turns that into a
     * malformed response. A missing rows array counts as zero rows, a missing rowCount counts as
     * 0, and a non-numeric rowCount gives null.
     */
    private fun parseReport(body: String): ParsedReport? {
        val root = parseObject(body) ?: return null
        val dimensionHeaders = headerNames(root["dimensionHeaders"] as? JsonArray) ?: return null
        val metricHeaders = headerNames(root["metricHeaders"] as? JsonArray) ?: return null
        val rowCount = str(root, "rowCount").ifEmpty { "0" }.toLongOrNull() ?: return null
        val rows = buildList {
            val rowElements = root["rows"] as? JsonArray ?: JsonArray(emptyList())
            for (rowElement in rowElements) {
                val row = rowElement as? JsonObject ?: return null
                val dimensionValues = valueList(row["dimensionValues"] as? JsonArray) ?: return null
                val metricValues = valueList(row["metricValues"] as? JsonArray) ?: return null
                // This size check is what makes the indexed lookups in runReport valid.
                if (dimensionValues.size != dimensionHeaders.size || metricValues.size != metricHeaders.size) return null
                add(ReportRow(dimensionValues, metricValues))
            }
        }
        val quotaRemaining = quotaRemaining(root["propertyQuota"] as? JsonObject)
        return ParsedReport(dimensionHeaders, metricHeaders, rows, rowCount, quotaRemaining)
    }

    private fun headerNames(headers: JsonArray?): List<String>? {
        if (headers == null) return null
        val names = mutableListOf<String>()
        for (headerElement in headers) {
            val header = headerElement as? JsonObject ?: return null
            str(header, "name").takeIf(String::isNotEmpty)?.let(names::add) ?: return null
        }
        // Duplicate header names are rejected because they would collide as keys in the row maps.
        return names.takeIf { it.distinct().size == it.size }
    }

    private fun valueList(values: JsonArray?): List<String>? {
        if (values == null) return null
        val result = mutableListOf<String>()
        // A missing "value" field reads as "", but a non-object element rejects the whole list.
        for (valueElement in values) result.add(str(valueElement as? JsonObject ?: return null, "value"))
        return result
    }

    private fun quotaRemaining(quota: JsonObject?): Map<String, String> {
        quota ?: return emptyMap()
        // {"tokensPerDay":{"remaining":24000}} becomes quotaTokensPerDayRemaining→"24000". Buckets
        // that are not objects or have no remaining value are skipped.
        return quota.mapNotNull { (name, value) ->
            val bucket = value as? JsonObject ?: return@mapNotNull null
            val remaining = str(bucket, "remaining").takeIf(String::isNotEmpty) ?: return@mapNotNull null
            "quota${name.replaceFirstChar(Char::uppercaseChar)}Remaining" to remaining
        }.toMap()
    }

    private fun resolveDateRange(input: Map<String, String>): DateRange? {
        val start = input["startDate"]?.takeIf(::isSupportedDate) ?: return null
        val end = input["endDate"]?.takeIf(::isSupportedDate) ?: return null
        // The string comparison orders ISO dates correctly because the format is fixed width. When
        // either side is a relative date, the order is not checked.
        if (isIsoDate(start) && isIsoDate(end) && start > end) return null
        return DateRange(start, end)
    }

    private fun isSupportedDate(value: String): Boolean = value in RELATIVE_DATES || isIsoDate(value)

    /**
     * The regex fixes the four-two-two digit shape, and the parse rejects impossible days such as
     * 2024-02-30.
     */
    private fun isIsoDate(value: String): Boolean =
        ISO_DATE.matches(value) && runCatching { LocalDate.parse(value) }.isSuccess

    private fun resolveLimit(input: Map<String, String>): Int? {
        // An absent limit becomes 100. A present value that is empty, non-numeric, 0 or above 1000
        // gives null.
        val raw = input["limit"] ?: return DEFAULT_REPORT_LIMIT
        return raw.toIntOrNull()?.takeIf { it in 1..MAX_REPORT_LIMIT }
    }

    private fun resolveOffset(context: ConnectorExecutionContext, input: Map<String, String>): Int? {
        // A missing or blank cursor starts at offset 0. Any other cursor must decode against this
        // tenant, connection and capability.
        val cursor = input["cursor"]?.takeIf(String::isNotBlank) ?: return 0
        val state = PaginationCursor.decode(cursor, context.tenantId, context.connectionId, context.capabilityKey) ?: return null
        // removePrefix returns the same string when the prefix is absent, so the inequality check
        // means the state did start with "offset:". For example, "offset:100" gives 100 and
        // "offset:-5" gives null.
        val raw = state.removePrefix("offset:").takeIf { it != state } ?: return null
        return raw.toIntOrNull()?.takeIf { it >= 0 }
    }

    private fun resolvePageToken(context: ConnectorExecutionContext, cursor: String): String? {
        val state = PaginationCursor.decode(cursor, context.tenantId, context.connectionId, context.capabilityKey) ?: return null
        // Uses the same prefix test as resolveOffset, and additionally rejects an empty or blank
        // token.
        return state.removePrefix("pageToken:").takeIf { it != state && it.isNotBlank() }
    }

    /**
     * " properties/123 " becomes "123"; non-digit ids and ids longer than 20 digits give null.
     */
    private fun canonicalPropertyId(value: String?): String? = value
        ?.trim()
        ?.removePrefix("properties/")
        ?.takeIf { PROPERTY_ID.matches(it) }

    private fun parseFields(raw: String?, allowed: Set<String>): List<String>? {
        // "sessions, activeUsers" becomes [sessions, activeUsers]. A null value, a trailing comma
        // that leaves an empty entry, a name outside the allowlist, or a repeated name all give
        // null.
        val fields = raw?.split(",")?.map(String::trim) ?: emptyList()
        if (fields.isEmpty() || fields.any { it.isEmpty() || it !in allowed }) return null
        return fields.takeIf { it.distinct().size == it.size }
    }

    /**
     * adminGet, dataGet and dataPost differ only in method, body and the x-colter-trusted-base
     * value, which selects the admin or data base.
     */
    private fun adminGet(path: String, token: String): SafeHttpRequest = SafeHttpRequest(
        method = "GET",
        relativePath = path,
        headers = mapOf(
            "x-colter-trusted-base" to ADMIN_TRUSTED_BASE_KEY,
            "Accept" to "application/json",
            "Authorization" to "Bearer $token",
        ),
    )

    private fun dataGet(path: String, token: String): SafeHttpRequest = SafeHttpRequest(
        method = "GET",
        relativePath = path,
        headers = mapOf(
            "x-colter-trusted-base" to DATA_TRUSTED_BASE_KEY,
            "Accept" to "application/json",
            "Authorization" to "Bearer $token",
        ),
    )

    private fun dataPost(path: String, token: String, body: String): SafeHttpRequest = SafeHttpRequest(
        method = "POST",
        relativePath = path,
        headers = mapOf(
            "x-colter-trusted-base" to DATA_TRUSTED_BASE_KEY,
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "Authorization" to "Bearer $token",
        ),
        body = body,
    )

    /**
     * A timed-out response becomes null, and every caller maps null to timeout().
     */
    private suspend fun execute(context: ConnectorExecutionContext, request: SafeHttpRequest): SafeHttpResponse? = with(context.http) {
        execute(request).takeIf { !it.timedOut }
    }

    private fun mapError(response: SafeHttpResponse): ConnectorOperationResult {
        // The header name is matched case-insensitively and its value read as seconds, so "5"
        // becomes 5000 ms. A missing or non-numeric value falls back to 60000 ms on a 429.
        val retryAfter = response.headers.entries.firstOrNull { it.key.equals("retry-after", ignoreCase = true) }
            ?.value?.toLongOrNull()?.times(1_000)
        return when (response.status) {
            400 -> fail(CapabilityError.INVALID_INPUT, "ga4 rejected the request")
            401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "ga4 credential rejected")
            403 -> fail(CapabilityError.PROVIDER_FORBIDDEN, "ga4 denied permission for this operation")
            404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "ga4 property or resource not found")
            429 -> ConnectorOperationResult(
                status = OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_RATE_LIMITED,
                errorMessage = "ga4 rate limit",
                retryAfterMillis = retryAfter ?: DEFAULT_RETRY_AFTER_MILLIS,
            )
            // Other statuses, such as 501, fall through to INTERNAL_ERROR.
            500, 502, 503, 504 -> fail(CapabilityError.PROVIDER_UNAVAILABLE, "ga4 unavailable (HTTP ${response.status})")
            else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected ga4 status ${response.status}")
        }
    }

    private fun timeout(): ConnectorOperationResult = fail(CapabilityError.PROVIDER_TIMEOUT, "ga4 request timed out")
    private fun malformed(): ConnectorOperationResult = fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "ga4 returned a malformed response")

    /**
     * Usage is recorded only on success. hasMore is true exactly when a next cursor exists.
     */
    private fun ok(context: ConnectorExecutionContext, items: List<Map<String, String>>, nextCursor: String?): ConnectorOperationResult {
        context.usage.record("OPERATION", 1)
        return ConnectorOperationResult(OperationStatus.SUCCEEDED, ResultPage(items, nextCursor, nextCursor != null), usageUnits = 1, usageUnitType = "OPERATION")
    }

    private fun fail(error: CapabilityError, message: String): ConnectorOperationResult =
        ConnectorOperationResult(OperationStatus.FAILED, error = error, errorMessage = message)

    private fun invalidCursor(): ConnectorOperationResult =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    /**
     * Returns null both when parsing throws and when the root is not a JSON object.
     */
    private fun parseObject(body: String): JsonObject? = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    /**
     * A missing key, a non-primitive value or a JSON null all read as "".
     */
    private fun str(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private data class DateRange(val startDate: String, val endDate: String)

    private data class ReportDefinition(val metrics: List<String>, val dimensions: List<String>)

    private data class ReportRow(val dimensionValues: List<String>, val metricValues: List<String>)

    /**
     * Holds the header names, the rows, the total row count reported by GA4 and the flattened
     * quota entries. Each row's value counts match the header counts.
     */
    private data class ParsedReport(
        val dimensionHeaders: List<String>,
        val metricHeaders: List<String>,
        val rows: List<ReportRow>,
        val rowCount: Long,
        val quotaRemaining: Map<String, String>,
    )

    companion object {
        const val MODULE_KEY: String = "ga4"
        const val ADMIN_TRUSTED_BASE_KEY: String = "ga4-admin"
        const val DATA_TRUSTED_BASE_KEY: String = "ga4-data"
        const val GA4_WRITE_CAPABILITIES: String = "NONE_INITIAL_PACK"

        // Used when the caller gives no limit. MAX_REPORT_LIMIT caps explicit limits, and
        // PROPERTY_PAGE_SIZE is the fixed page size for listing properties.
        const val DEFAULT_REPORT_LIMIT: Int = 100
        const val MAX_REPORT_LIMIT: Int = 1_000
        const val PROPERTY_PAGE_SIZE: Int = 200
        const val DEFAULT_RETRY_AFTER_MILLIS: Long = 60_000L

        const val CAP_PROPERTIES_READ: String = "ga4.properties.read"
        const val CAP_REPORTS_RUN: String = "ga4.reports.run"
        const val CAP_TRAFFIC_READ: String = "ga4.traffic.read"
        const val CAP_ACQUISITION_READ: String = "ga4.acquisition.read"
        const val CAP_ENGAGEMENT_READ: String = "ga4.engagement.read"
        const val CAP_CONVERSIONS_READ: String = "ga4.conversions.read"
        const val CAP_DIMENSIONS_READ: String = "ga4.dimensions.read"
        const val CAP_METRICS_READ: String = "ga4.metrics.read"

        private val KNOWN_CAPABILITIES = setOf(
            CAP_PROPERTIES_READ,
            CAP_REPORTS_RUN,
            CAP_TRAFFIC_READ,
            CAP_ACQUISITION_READ,
            CAP_ENGAGEMENT_READ,
            CAP_CONVERSIONS_READ,
            CAP_DIMENSIONS_READ,
            CAP_METRICS_READ,
        )

        // Pairs each capability key with a description and a boolean that is false for all eight.
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_PROPERTIES_READ, "List GA4 account properties", false),
            Triple(CAP_REPORTS_RUN, "Run typed GA4 report", false),
            Triple(CAP_TRAFFIC_READ, "Read GA4 traffic report", false),
            Triple(CAP_ACQUISITION_READ, "Read GA4 acquisition report", false),
            Triple(CAP_ENGAGEMENT_READ, "Read GA4 engagement report", false),
            Triple(CAP_CONVERSIONS_READ, "Read GA4 conversion report", false),
            Triple(CAP_DIMENSIONS_READ, "Read GA4 dimensions metadata", false),
            Triple(CAP_METRICS_READ, "Read GA4 metrics metadata", false),
        )

        // These allowlists are checked only for ga4.reports.run. Each name in the four preset
        // definitions also appears here.
        private val SAFE_METRICS = setOf(
            "activeUsers",
            "newUsers",
            "sessions",
            "engagedSessions",
            "engagementRate",
            "averageSessionDuration",
            "screenPageViews",
            "eventCount",
            "conversions",
            "totalRevenue",
        )

        private val SAFE_DIMENSIONS = setOf(
            "date",
            "country",
            "city",
            "deviceCategory",
            "platform",
            "sessionSource",
            "sessionMedium",
            "sessionCampaignName",
            "pagePath",
            "pageTitle",
            "eventName",
        )

        private val TRAFFIC_REPORT = ReportDefinition(
            metrics = listOf("sessions", "activeUsers", "newUsers"),
            dimensions = listOf("date", "sessionSource", "sessionMedium"),
        )

        private val ACQUISITION_REPORT = ReportDefinition(
            metrics = listOf("sessions", "newUsers", "engagedSessions"),
            dimensions = listOf("sessionSource", "sessionMedium", "sessionCampaignName"),
        )

        private val ENGAGEMENT_REPORT = ReportDefinition(
            metrics = listOf("screenPageViews", "engagedSessions", "engagementRate", "averageSessionDuration"),
            dimensions = listOf("date", "pagePath"),
        )

        private val CONVERSIONS_REPORT = ReportDefinition(
            metrics = listOf("conversions", "totalRevenue"),
            dimensions = listOf("date", "eventName"),
        )

        // Accepts 1 to 20 ASCII digits.
        private val PROPERTY_ID = Regex("""^[0-9]{1,20}$""")
        private val ISO_DATE = Regex("""^\d{4}-\d{2}-\d{2}$""")
        // These relative dates are passed to GA4 as they are.
        private val RELATIVE_DATES = setOf("today", "yesterday", "7daysAgo", "30daysAgo")
    }
}
