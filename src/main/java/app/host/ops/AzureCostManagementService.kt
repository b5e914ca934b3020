/*
 * Builds a month-to-date Azure spend snapshot for one subscription, using settings read through
 * envProvider. snapshot checks for a subscription id, then the per-instance cache, then gets an
 * Azure Resource Manager token from a managed-identity endpoint. It posts a fixed Cost Management
 * query through httpExchange, and parseCostResponse turns the reply into totals, per-service
 * costs, a daily run rate and a month-end forecast. Configuration, token, network, HTTP-status and
 * parse failures come back as a snapshot with azureCostKnown false, a status constant and an
 * action message. Only successfully parsed snapshots are cached, keyed by subscription id and
 * guarded by lock.
 */
package app.host.ops

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The constructor parameters let tests replace the environment, the clock and the HTTP transport;
 * cacheTtlMillis sets how long a successful snapshot is reused.
 */
class AzureCostManagementService(
    private val envProvider: () -> Map<String, String> = { System.getenv() },
    private val clock: () -> Instant = { Clock.System.now() },
    private val cacheTtlMillis: Long = DEFAULT_CACHE_TTL_MILLIS,
    private val httpExchange: AzureHttpExchange = JdkAzureHttpExchange()
) {
    // Each step can end the call early with a failure snapshot, so the cache lookup, token
    // acquisition and HTTP query run only when the earlier steps succeed.
    fun snapshot(): AzureCostSnapshot {
        val env = envProvider()
        // The id is trimmed before the check, so a whitespace-only value is treated as not
        // configured and no network call is made.
        val subscriptionId = env["COLTER_AZURE_SUBSCRIPTION_ID"]?.trim().orEmpty()
        if (subscriptionId.isEmpty()) {
            return AzureCostSnapshot(
                azureCostKnown = false,
                azureConnectionStatus = STATUS_NOT_CONFIGURED,
                azureActionRequired = NOT_CONFIGURED_ACTION,
                azureCurrency = defaultCurrency(env),
                azureMonthToDatePostedCost = null,
                azureDailyRunRateEstimate = null,
                azureMonthEndForecastEstimate = null,
                azureByService = emptyList(),
                unexpectedResourceCharges = emptyList()
            )
        }

        val now = clock()
        val nowMillis = now.toEpochMilliseconds()
        // The lock is held only while the cache is read, not during HTTP, so two concurrent
        // callers with a cold cache can both query Azure.
        synchronized(lock) {
            val cached = cachedSnapshot
            if (cached != null && cachedSubscriptionId == subscriptionId) {
                val ageMillis = nowMillis - cachedAtMillis
                // A negative age, from a clock that moved backwards, falls outside the range, so a
                // fresh query is made instead of serving the entry indefinitely.
                if (ageMillis in 0 until cacheTtlMillis) {
                    return cached
                }
            }
        }

        // A null token ends the call; the outcome's own message is preferred over the generic
        // Managed Identity hint.
        val tokenOutcome = acquireArmToken(env)
        val token = tokenOutcome.token
        if (token == null) {
            return AzureCostSnapshot(
                azureCostKnown = false,
                azureConnectionStatus = STATUS_UNAVAILABLE,
                azureActionRequired = tokenOutcome.actionRequired
                    ?: "Ensure Managed Identity is enabled on the Host Container App and granted Cost Management Reader on subscription $subscriptionId.",
                azureCurrency = defaultCurrency(env),
                azureMonthToDatePostedCost = null,
                azureDailyRunRateEstimate = null,
                azureMonthEndForecastEstimate = null,
                azureByService = emptyList(),
                unexpectedResourceCharges = emptyList()
            )
        }

        // The subscription id is encoded as a path segment, and the api-version is fixed in the
        // URL.
        val endpoint = "https://management.azure.com/subscriptions/${urlEncodePath(subscriptionId)}/providers/Microsoft.CostManagement/query?api-version=2023-11-01"
        // Transport exceptions are caught here, and the return inside getOrElse exits snapshot
        // directly.
        val response = runCatching {
            httpExchange.execute(
                AzureHttpExchange.Request(
                    method = "POST",
                    url = endpoint,
                    headers = mapOf(
                        "Authorization" to "Bearer $token",
                        "Content-Type" to "application/json",
                        "Accept" to "application/json"
                    ),
                    body = COST_QUERY_PAYLOAD
                )
            )
        }.getOrElse {
            return AzureCostSnapshot(
                azureCostKnown = false,
                azureConnectionStatus = STATUS_UNAVAILABLE,
                azureActionRequired = "Azure Cost Management query failed to reach management.azure.com for subscription $subscriptionId.",
                azureCurrency = defaultCurrency(env),
                azureMonthToDatePostedCost = null,
                azureDailyRunRateEstimate = null,
                azureMonthEndForecastEstimate = null,
                azureByService = emptyList(),
                unexpectedResourceCharges = emptyList()
            )
        }

        // 200 is the only status that is parsed and cached; every other status produces an
        // uncached failure snapshot, so the next call queries again.
        val snapshot = when (response.statusCode) {
            // Any exception from parsing, such as a non-object root or a non-array row, becomes
            // the unreadable-payload snapshot.
            200 -> runCatching {
                parseCostResponse(body = response.body, now = now, fallbackCurrency = defaultCurrency(env), env = env)
            }.getOrElse {
                return AzureCostSnapshot(
                    azureCostKnown = false,
                    azureConnectionStatus = STATUS_UNAVAILABLE,
                    azureActionRequired = "Azure Cost Management returned an unreadable response payload for subscription $subscriptionId.",
                    azureCurrency = defaultCurrency(env),
                    azureMonthToDatePostedCost = null,
                    azureDailyRunRateEstimate = null,
                    azureMonthEndForecastEstimate = null,
                    azureByService = emptyList(),
                    unexpectedResourceCharges = emptyList()
                )
            }.also {
                // This runs only after a successful parse, because the failure branch has already
                // returned. The id, timestamp and snapshot are written together under the lock so
                // a reader never sees a mismatched set.
                synchronized(lock) {
                    cachedSubscriptionId = subscriptionId
                    cachedAtMillis = nowMillis
                    cachedSnapshot = it
                }
            }

            401, 403 -> AzureCostSnapshot(
                azureCostKnown = false,
                azureConnectionStatus = STATUS_PERMISSION_REQUIRED,
                azureActionRequired = "Grant Cost Management Reader on subscription $subscriptionId to the Host managed identity.",
                azureCurrency = defaultCurrency(env),
                azureMonthToDatePostedCost = null,
                azureDailyRunRateEstimate = null,
                azureMonthEndForecastEstimate = null,
                azureByService = emptyList(),
                unexpectedResourceCharges = emptyList()
            )

            429 -> AzureCostSnapshot(
                azureCostKnown = false,
                azureConnectionStatus = STATUS_THROTTLED,
                azureActionRequired = "Azure Cost Management throttled the query (HTTP 429); telemetry will retry automatically after cooldown.",
                azureCurrency = defaultCurrency(env),
                azureMonthToDatePostedCost = null,
                azureDailyRunRateEstimate = null,
                azureMonthEndForecastEstimate = null,
                azureByService = emptyList(),
                unexpectedResourceCharges = emptyList()
            )

            else -> AzureCostSnapshot(
                azureCostKnown = false,
                azureConnectionStatus = STATUS_UNAVAILABLE,
                azureActionRequired = "Azure Cost Management returned HTTP ${response.statusCode} for subscription $subscriptionId.",
                azureCurrency = defaultCurrency(env),
                azureMonthToDatePostedCost = null,
                azureDailyRunRateEstimate = null,
                azureMonthEndForecastEstimate = null,
                azureByService = emptyList(),
                unexpectedResourceCharges = emptyList()
            )
        }

        return snapshot
    }

    private data class TokenOutcome(
        val token: String?,
        val actionRequired: String? = null
    )

    // When both IDENTITY_ENDPOINT and IDENTITY_HEADER are set, only that endpoint is tried;
    // otherwise the instance metadata endpoint is used. There is no fallback from the first to the
    // second.
    private fun acquireArmToken(env: Map<String, String>): TokenOutcome {
        val identityEndpoint = env["IDENTITY_ENDPOINT"]?.trim().orEmpty()
        val identityHeader = env["IDENTITY_HEADER"]?.trim().orEmpty()
        val clientId = env["COLTER_AZURE_CLIENT_ID"]?.trim().orEmpty()

        val encodedResource = URLEncoder.encode(ARM_RESOURCE, StandardCharsets.UTF_8)
        /**
         * A non-empty COLTER_AZURE_CLIENT_ID selects a user-assigned identity by appending
         * client_id to whichever token URL is used.
         */
        val userAssignedSuffix = if (clientId.isNotEmpty()) {
            "&client_id=${URLEncoder.encode(clientId, StandardCharsets.UTF_8)}"
        } else {
            ""
        }

        if (identityEndpoint.isNotEmpty() && identityHeader.isNotEmpty()) {
            // The query string is joined with "&" when the endpoint already carries parameters, so
            // the URL stays valid.
            val separator = if (identityEndpoint.contains('?')) "&" else "?"
            val tokenUrl = "$identityEndpoint${separator}api-version=2019-08-01&resource=$encodedResource$userAssignedSuffix"
            val response = runCatching {
                httpExchange.execute(
                    AzureHttpExchange.Request(
                        method = "GET",
                        url = tokenUrl,
                        headers = mapOf(
                            "X-IDENTITY-HEADER" to identityHeader,
                            "Accept" to "application/json"
                        )
                    )
                )
            }.getOrNull()
            // A non-200 status, an unreachable endpoint or a blank token all fall through to the
            // failure outcome, which reports the status or "unreachable".
            if (response?.statusCode == 200) {
                val token = extractAccessToken(response.body)
                if (!token.isNullOrBlank()) {
                    return TokenOutcome(token = token)
                }
            }
            return TokenOutcome(
                token = null,
                actionRequired = "Managed Identity token acquisition failed on IDENTITY_ENDPOINT (HTTP ${response?.statusCode ?: "unreachable"})."
            )
        }

        /**
         * The metadata endpoint requires the Metadata: true header and uses an older api-version
         * than the identity endpoint above.
         */
        val imdsUrl = "http://169.254.169.254/metadata/identity/oauth2/token?api-version=2018-02-01&resource=$encodedResource$userAssignedSuffix"
        val imdsResponse = runCatching {
            httpExchange.execute(
                AzureHttpExchange.Request(
                    method = "GET",
                    url = imdsUrl,
                    headers = mapOf(
                        "Metadata" to "true",
                        "Accept" to "application/json"
                    )
                )
            )
        }.getOrNull()
        if (imdsResponse?.statusCode == 200) {
            val token = extractAccessToken(imdsResponse.body)
            if (!token.isNullOrBlank()) {
                return TokenOutcome(token = token)
            }
        }
        return TokenOutcome(
            token = null,
            actionRequired = "Managed Identity endpoint is unavailable; enable system-assigned or user-assigned Managed Identity on the Host Container App."
        )
    }

    // Returns null for malformed JSON, a non-object body or a missing access_token field, because
    // every failure is swallowed by runCatching.
    private fun extractAccessToken(body: String): String? {
        return runCatching {
            json.parseToJsonElement(body).jsonObject["access_token"]?.jsonPrimitive?.content?.trim()
        }.getOrNull()
    }

    // Columns are located by name where possible. Costs are summed per service and, when a date
    // column exists, split at the cut-over date into pre- and post-cut-over totals. The run rate
    // and forecast are derived from those totals.
    private fun parseCostResponse(
        body: String,
        now: Instant,
        fallbackCurrency: String,
        env: Map<String, String>
    ): AzureCostSnapshot {
        val root = json.parseToJsonElement(body).jsonObject
        val properties = root["properties"]?.jsonObject
        val columns = properties?.get("columns")?.jsonArray.orEmpty()
        val rows = properties?.get("rows")?.jsonArray.orEmpty()
        // Column names are lowercased for lookup; if a name repeats, toMap keeps the last index.
        val colIndexByName = columns.mapIndexedNotNull { idx, col ->
            val name = col.jsonObject["name"]?.jsonPrimitive?.content?.trim().orEmpty()
            if (name.isEmpty()) null else name.lowercase() to idx
        }.toMap()

        // When names are missing, positions are assumed: cost at 0, with service and currency
        // shifted one place right when a date column is present.
        val costIndex = colIndexByName["cost"] ?: colIndexByName["pretaxcost"] ?: 0
        val usageDateIndex = colIndexByName["usagedate"] ?: colIndexByName["billingperiod"]
        val serviceIndex = colIndexByName["servicename"] ?: if (usageDateIndex != null) 2 else 1
        val currencyIndex = colIndexByName["currency"] ?: if (usageDateIndex != null) 3 else 2
        // The override accepts an optional-dash year-month-day form: dashes are stripped and the
        // rest is parsed as an integer, and a value that does not parse falls back to the default.
        val cutoverDateInt = env["COLTER_AZURE_OPTIMISATION_CUTOVER_DATE"]
            ?.replace("-", "")
            ?.trim()
            ?.toIntOrNull()
            ?: DEFAULT_OPTIMISATION_CUTOVER_DATE_INT
        val expectedServices = configuredExpectedServices(env)

        val perService = linkedMapOf<String, Pair<Double, String>>()
        val postCutoverPostedByDate = linkedMapOf<Int, Double>()
        var historicalPreCutoverPostedSum = 0.0
        var postCutoverPostedSum = 0.0
        var detectedCurrency: String? = null
        rows.forEach { rowElement ->
            val row = rowElement.jsonArray
            // A missing or non-numeric cost counts as zero, and a blank service name is grouped
            // under "Unclassified".
            val rawCost = row.getOrNull(costIndex)?.asDoubleOrNull() ?: 0.0
            val service = row.getOrNull(serviceIndex)?.asStringOrNull()?.takeIf { it.isNotBlank() } ?: "Unclassified"
            val currency = row.getOrNull(currencyIndex)?.asStringOrNull()?.takeIf { it.isNotBlank() }
            // The first non-blank currency seen in any row becomes the snapshot currency.
            if (detectedCurrency == null && currency != null) {
                detectedCurrency = currency
            }
            val current = perService[service]
            // Each service keeps the currency from its first row; later rows only add to the
            // amount.
            perService[service] = ((current?.first ?: 0.0) + rawCost) to (current?.second ?: currency ?: detectedCurrency ?: fallbackCurrency)
            // Rows without a date raise postCutoverPostedSum but add no entry to
            // postCutoverPostedByDate, so they enter the fallback run-rate numerator without
            // adding to its day count.
            if (usageDateIndex != null) {
                val usageDate = parseUsageDateInt(row.getOrNull(usageDateIndex))
                if (usageDate != null) {
                    // Dates are compared as year-month-day integers, whose numeric order matches
                    // calendar order.
                    if (usageDate < cutoverDateInt) {
                        historicalPreCutoverPostedSum += rawCost
                    } else {
                        postCutoverPostedSum += rawCost
                        postCutoverPostedByDate[usageDate] = (postCutoverPostedByDate[usageDate] ?: 0.0) + rawCost
                    }
                } else {
                    // Rows without a parseable usage date count as post-cut-over cost.
                    postCutoverPostedSum += rawCost
                }
            }
        }

        val currency = detectedCurrency ?: fallbackCurrency
        // Amounts are rounded per service; the list is sorted by descending cost, with ties broken
        // by service name.
        val byService = perService.map { (service, amountAndCurrency) ->
            val postedAmount = round2(amountAndCurrency.first)
            // Only positive amounts can be flagged, so a service with a zero or negative total,
            // such as credits, is never reported as unexpected.
            val unexpected = postedAmount > 0.0 && !isExpectedService(service, expectedServices)
            HqAzureServiceCostDto(
                serviceName = service,
                postedCostAmount = postedAmount,
                currency = amountAndCurrency.second,
                unexpectedCharge = unexpected
            )
        }.sortedWith(compareByDescending<HqAzureServiceCostDto> { it.postedCostAmount }.thenBy { it.serviceName })

        // The total is summed from unrounded per-service amounts and rounded once, so it can
        // differ slightly from the sum of the rounded rows.
        val totalRaw = perService.values.sumOf { it.first }
        val postedTotal = round2(totalRaw)
        // "Today" is the UTC calendar date, which sets the month length and the boundary between
        // completed and current days.
        val utcDate = java.time.Instant.ofEpochMilli(now.toEpochMilliseconds()).atZone(ZoneOffset.UTC).toLocalDate()
        val dayOfMonth = max(1, utcDate.dayOfMonth)
        val daysInMonth = YearMonth.from(utcDate).lengthOfMonth()
        val runRateDaily: Double
        val forecast: Double
        val historical: Double?
        val postCutoverPosted: Double?
        val steadyStateProjected: Double?
        if (usageDateIndex == null) {
            // Without a date column, the run rate is the average over elapsed days. For example,
            // 30.00 posted on day 10 of a 30-day month gives 3.00 a day and a forecast of 90.00.
            runRateDaily = round2(postedTotal / dayOfMonth)
            forecast = round2(runRateDaily * daysInMonth)
            historical = null
            postCutoverPosted = null
            steadyStateProjected = null
        } else {
            // Builds today's date in the same year-month-day integer form that parseUsageDateInt
            // returns, so the two can be compared.
            val todayUsageInt = utcDate.year * 10_000 + utcDate.monthValue * 100 + utcDate.dayOfMonth
            // Today's figure is partial, so only earlier days count as complete for the run rate.
            val completedPostCutoverByDate = postCutoverPostedByDate.filterKeys { it < todayUsageInt }
            // Only days that have rows count in the divisor, so days with no posted cost do not
            // lower the average; with no dated post-cut-over rows the rate is zero.
            runRateDaily = if (completedPostCutoverByDate.isNotEmpty()) {
                round2(completedPostCutoverByDate.values.sum() / completedPostCutoverByDate.size.toDouble())
            } else if (postCutoverPostedByDate.isNotEmpty()) {
                round2(postCutoverPostedSum / postCutoverPostedByDate.size.toDouble())
            } else {
                0.0
            }
            // The steady-state estimate always uses a 30-day month, whatever the length of the
            // current month.
            steadyStateProjected = round2(runRateDaily * 30.0)
            // Example: completed post-cut-over days sum to 30 over 3 days, so the rate is 10. With
            // 4 posted today, today counts as max(4, 10) = 10, and 15 remaining days add 150,
            // giving pre-cut-over + 30 + 10 + 150.
            forecast = if (completedPostCutoverByDate.isNotEmpty()) {
                val todayPosted = postCutoverPostedByDate[todayUsageInt] ?: 0.0
                val todayProjected = max(todayPosted, runRateDaily)
                val remainingDays = max(0, daysInMonth - utcDate.dayOfMonth)
                round2(historicalPreCutoverPostedSum + completedPostCutoverByDate.values.sum() + todayProjected + remainingDays * runRateDaily)
            } else {
                // With no completed days, everything posted so far, including pre-cut-over cost,
                // is kept, and the remaining days are added at the run rate.
                val remainingDays = max(0, daysInMonth - utcDate.dayOfMonth)
                round2(totalRaw + remainingDays * runRateDaily)
            }
            historical = round2(historicalPreCutoverPostedSum)
            postCutoverPosted = round2(postCutoverPostedSum)
        }
        // Each flagged service becomes a "name: amount currency" line, with the amount always
        // shown to two decimals.
        val unexpectedCharges = byService
            .filter { it.unexpectedCharge }
            .map { "${it.serviceName}: ${formatAmount(it.postedCostAmount)} ${it.currency}" }

        return AzureCostSnapshot(
            azureCostKnown = true,
            azureConnectionStatus = STATUS_CONNECTED,
            azureActionRequired = null,
            azureCurrency = currency,
            azureMonthToDatePostedCost = postedTotal,
            azureDailyRunRateEstimate = runRateDaily,
            azureMonthEndForecastEstimate = forecast,
            azureByService = byService,
            unexpectedResourceCharges = unexpectedCharges,
            azureHistoricalPreCutoverPostedCost = historical,
            azurePostCutoverPostedCost = postCutoverPosted,
            azureSteadyStateMonthlyEstimate = steadyStateProjected
        )
    }

    // Accepts either a plain numeric date or a timestamp: text after 'T' and any dashes are
    // dropped, and the first eight characters must parse as an integer.
    private fun parseUsageDateInt(element: JsonElement?): Int? {
        val raw = element?.asStringOrNull()?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val datePart = raw.substringBefore('T').replace("-", "").trim()
        val asInt = datePart.take(8).toIntOrNull() ?: return null
        // Integers outside this range are treated as unparseable, so such rows join the undated
        // post-cut-over group.
        return if (asInt in 19000101 until 29991232) asInt else null
    }

    // The variable is a comma-separated list, matched case-insensitively; if it yields no usable
    // names, the built-in defaults apply.
    private fun configuredExpectedServices(env: Map<String, String>): Set<String> {
        val fromEnv = env["COLTER_AZURE_EXPECTED_SERVICES"]
            ?.split(',')
            ?.map { it.trim().lowercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
        return if (!fromEnv.isNullOrEmpty()) fromEnv else DEFAULT_EXPECTED_AZURE_SERVICES
    }

    // A service is expected if its lowercased name equals or contains any entry; for example,
    // "Azure SQL Database" matches "sql database".
    private fun isExpectedService(serviceName: String, expectedServices: Set<String>): Boolean {
        val normalized = serviceName.trim().lowercase()
        return expectedServices.any { expected ->
            normalized == expected || normalized.contains(expected)
        }
    }

    // A blank or missing setting falls back to NZD; this currency is used whenever the reply names
    // none.
    private fun defaultCurrency(env: Map<String, String>): String =
        env["COLTER_AZURE_BILLING_CURRENCY"]?.trim().orEmpty().ifEmpty { "NZD" }

    // Handles both JSON numbers and quoted numeric strings; a non-primitive element makes
    // jsonPrimitive throw, which yields null.
    private fun JsonElement.asDoubleOrNull(): Double? = runCatching {
        jsonPrimitive.doubleOrNull ?: jsonPrimitive.content.toDoubleOrNull()
    }.getOrNull()

    private fun JsonElement.asStringOrNull(): String? = runCatching { jsonPrimitive.content }.getOrNull()

    // URLEncoder uses form encoding, so spaces become '+'; they are replaced with %20 because the
    // value goes into a URL path.
    private fun urlEncodePath(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

    // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
    private fun formatAmount(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

    companion object {
        // 15 minutes, that is 900,000 milliseconds.
        const val DEFAULT_CACHE_TTL_MILLIS: Long = 15 * 60 * 1000
        const val ARM_RESOURCE: String = "https://management.azure.com/"
        const val STATUS_NOT_CONFIGURED: String = "NOT_CONFIGURED"
        const val STATUS_CONNECTED: String = "CONNECTED"
        const val STATUS_PERMISSION_REQUIRED: String = "PERMISSION_REQUIRED"
        const val STATUS_THROTTLED: String = "THROTTLED"
        const val STATUS_UNAVAILABLE: String = "UNAVAILABLE"
        const val NOT_CONFIGURED_ACTION: String =
            "Set COLTER_AZURE_SUBSCRIPTION_ID and grant Cost Management Reader to the Host managed identity."
        // Used when COLTER_AZURE_OPTIMISATION_CUTOVER_DATE is missing or does not parse; it is
        // compared with year-month-day integers from the usage date column.
        const val DEFAULT_OPTIMISATION_CUTOVER_DATE_INT = 20_261_115

        // Entries are lowercase because isExpectedService lowercases service names before its
        // containment check.
        private val DEFAULT_EXPECTED_AZURE_SERVICES = setOf(
            "azure container apps",
            "container apps",
            "container registry",
            "sql database",
            "azure sql",
            "storage",
            "key vault",
            "log analytics",
            "azure monitor",
            "application insights",
            "virtual network",
            "bandwidth",
            "azure dns",
            "nat gateway",
            "private link",
            "load balancer",
            "azure front door",
            "microsoft defender",
            "cognitive services",
            "azure openai"
        )

        /**
         * Month-to-date ActualCost, summed per day and grouped by ServiceName.
         */
        const val COST_QUERY_PAYLOAD =
            "{\"type\":\"ActualCost\",\"timeframe\":\"MonthToDate\",\"dataset\":{\"granularity\":\"Daily\",\"aggregation\":{\"totalCost\":{\"name\":\"Cost\",\"function\":\"Sum\"}},\"grouping\":[{\"type\":\"Dimension\",\"name\":\"ServiceName\"}]}}"

        // Rounds to two decimal places through a scaled Long; for example, 3.14159 becomes
        // 314.159, which rounds to 314 and returns 3.14.
        internal fun round2(value: Double): Double = (value * 100.0).roundToLong() / 100.0
    }

    // Guards the three cache fields below, which snapshot reads and writes only together inside
    // synchronized blocks.
    private val lock = Any()
    private var cachedSubscriptionId: String? = null
    private var cachedAtMillis: Long = 0L
    private var cachedSnapshot: AzureCostSnapshot? = null
    // Shared parser for both token replies and cost query replies.
    private val json = Json { ignoreUnknownKeys = true }
}
