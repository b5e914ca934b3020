/*
 * Serves Google Ads operations for the module host. execute checks the capability key, the
 * developer token, the resolved credential and an optional login customer id, then dispatches to
 * one of eight operations. Read operations resolve a customer id, build a query collapsed to one
 * line, and send it through search, which turns the caller's opaque cursor into a provider page
 * token and back. The two writes validate their own input before any network call, and the budget
 * update first reads the current amount. Every request passes through providerRequest and execute;
 * timeouts, error statuses and unparseable bodies become failed ConnectorOperationResult values,
 * while successes record evidence and one usage unit through ok.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The default provider reads the environment variable on every call and yields an empty string
 * when it is unset, which execute rejects as PROVIDER_AUTH_EXPIRED.
 */
class GoogleAdsConnector(
    private val developerTokenProvider: () -> String = { System.getenv(DEVELOPER_TOKEN_ENV).orEmpty() },
) : ModuleConnector {
    override val moduleKey: String = MODULE_KEY

    // Used only by parseObject, which parses into a JSON tree rather than into typed classes.
    private val json = Json { ignoreUnknownKeys = true }

    // Checks run in a fixed order: capability key, developer token, credential, token choice, then
    // login id. An unsupported capability is therefore reported before any credential problem, and
    // no check here touches the network.
    override suspend fun execute(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (context.capabilityKey !in KNOWN_CAPABILITIES) {
            return fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
        // The token is fetched per call and trimmed, so a value of only whitespace counts as
        // missing.
        val developerToken = developerTokenProvider().trim()
        if (developerToken.isBlank()) {
            return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "google ads developer token not configured")
        }
        val credential = context.credential.resolve()
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for google ads connection")
        // The first non-null of access token, bearer token and API key wins, even when it is
        // blank. All three are sent as a Bearer header.
        val accessToken = credential.accessToken ?: credential.bearerToken ?: credential.apiKey
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "google ads credential has no usable token")
        // Both spellings are accepted. The camelCase key wins when both are present.
        val loginRaw = input["loginCustomerId"] ?: input["login-customer-id"]
        val loginCustomerId = loginRaw?.let(::normaliseCustomerId)
        // A supplied id that does not reduce to ten digits is rejected here. For example,
        // "123-456-789" becomes "123456789", which has nine digits, so normalisation fails. When
        // no id is supplied, the login-customer-id header is simply omitted.
        if (loginRaw != null && loginCustomerId == null) {
            return fail(CapabilityError.INVALID_INPUT, "login customer id must be 10 digits")
        }
        return when (context.capabilityKey) {
            CAP_ACCOUNTS_READ -> listAccessibleCustomers(context, accessToken, developerToken, loginCustomerId)
            CAP_CAMPAIGNS_READ -> listCampaigns(context, accessToken, developerToken, loginCustomerId, input)
            CAP_AD_GROUPS_READ -> listAdGroups(context, accessToken, developerToken, loginCustomerId, input)
            CAP_PERFORMANCE_READ -> listPerformance(context, accessToken, developerToken, loginCustomerId, input)
            CAP_BUDGETS_READ -> listBudgets(context, accessToken, developerToken, loginCustomerId, input)
            CAP_CONVERSIONS_READ -> listConversions(context, accessToken, developerToken, loginCustomerId, input)
            CAP_CAMPAIGNS_STATUS_UPDATE ->
                updateCampaignStatus(context, accessToken, developerToken, loginCustomerId, input)
            CAP_BUDGETS_UPDATE -> updateBudget(context, accessToken, developerToken, loginCustomerId, input)
            else -> fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
    }

    // Uses the listing endpoint directly and returns one item per customer id. The result never
    // carries a next cursor, because fetchAccessibleCustomers reads no page token.
    private suspend fun listAccessibleCustomers(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
    ): ConnectorOperationResult =
        when (val customers = fetchAccessibleCustomers(context, accessToken, developerToken, loginCustomerId)) {
            is AccessibleCustomers.Failure -> customers.result
            is AccessibleCustomers.Success -> {
                // One entity reference is recorded per distinct id, in the form
                // "google-ads:customer:1234567890".
                customers.ids.forEach { customerId ->
                    context.evidence.recordProviderEntityRef("google-ads:customer:$customerId")
                }
                context.evidence.recordSummary("google ads accessible customers read count=${customers.ids.size}")
                ok(context, customers.ids.map { mapOf("customerId" to it) }, null)
            }
        }

    // An explicit customerId in the input wins and is only normalised, never checked against the
    // accessible list. For example, "123-456-7890" becomes "1234567890". Without one, the
    // accessible customers are listed and the result depends on the count: zero fails, one is
    // used, and several fail with the ids attached.
    private suspend fun requireCustomerId(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): CustomerIdResolution {
        val customerRaw = input["customerId"]
        if (customerRaw != null) {
            return normaliseCustomerId(customerRaw)?.let { CustomerIdResolution.Success(it) }
                ?: CustomerIdResolution.Failure(fail(CapabilityError.INVALID_INPUT, "customer id must be 10 digits"))
        }
        return when (val customers = fetchAccessibleCustomers(context, accessToken, developerToken, loginCustomerId)) {
            is AccessibleCustomers.Failure -> CustomerIdResolution.Failure(customers.result)
            is AccessibleCustomers.Success -> when (customers.ids.size) {
                // An empty accessible list is reported as PROVIDER_NOT_FOUND rather than as
                // invalid input.
                0 -> CustomerIdResolution.Failure(
                    fail(CapabilityError.PROVIDER_NOT_FOUND, "no accessible Google Ads customers"),
                )
                1 -> CustomerIdResolution.Success(customers.ids.single())
                // Several customers are reachable: report them so the caller can pick one.
                else -> CustomerIdResolution.Failure(
                    ConnectorOperationResult(
                        OperationStatus.FAILED,
                        ResultPage(customers.ids.map { mapOf("customerId" to it) }),
                        CapabilityError.INVALID_INPUT,
                        "customer id required (multiple accessible)",
                    ),
                )
            }
        }
    }

    // Sends an empty JSON object to the listing endpoint. The ids come from the response's
    // resourceNames array, each of which is expected to read "customers/" followed by ten digits.
    private suspend fun fetchAccessibleCustomers(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
    ): AccessibleCustomers {
        val request = providerRequest(
            "POST",
            ACCESSIBLE_CUSTOMERS_PATH,
            "{}",
            accessToken,
            developerToken,
            loginCustomerId,
        )
        // A timed-out read becomes PROVIDER_TIMEOUT. A write timeout is handled differently in the
        // update methods.
        val response = execute(context, request) ?: return AccessibleCustomers.Failure(timeout(isWrite = false))
        if (!response.isOk) return AccessibleCustomers.Failure(mapError(response, isWrite = false))
        val root = parseObject(response.body) ?: return AccessibleCustomers.Failure(malformed())
        val resourceNames = root["resourceNames"] as? JsonArray ?: return AccessibleCustomers.Failure(malformed())
        // "customers/1234567890" yields "1234567890". An element that is not a string, or does not
        // leave exactly ten digits after the prefix is removed, is dropped here.
        val ids = resourceNames.mapNotNull { element ->
            (element as? JsonPrimitive)?.contentOrNull?.removePrefix("customers/")?.takeIf(::isCustomerId)
        }
        // If any element was dropped, the whole response is treated as malformed rather than
        // returned as a partial list.
        if (ids.size != resourceNames.size) return AccessibleCustomers.Failure(malformed())
        // Duplicates are removed only after the size check, so repeated names pass that check and
        // then collapse to one id.
        return AccessibleCustomers.Success(ids.distinct())
    }

    // The customer id is resolved before the date input is checked. A missing customerId combined
    // with a bad date still costs one accessible-customers call before the date error is returned.
    private suspend fun listCampaigns(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val customerId = when (
            val customer = requireCustomerId(context, accessToken, developerToken, loginCustomerId, input)
        ) {
            is CustomerIdResolution.Failure -> return customer.result
            is CustomerIdResolution.Success -> customer.customerId
        }
        val dateClause = dateClause(input) ?: return fail(CapabilityError.INVALID_INPUT, DATE_RANGE_MESSAGE)
        // Removed campaigns are excluded. Metrics are limited to the chosen date window.
        val query = """
            SELECT campaign.id, campaign.name, campaign.status, campaign.advertising_channel_type,
                   campaign_budget.amount_micros, metrics.impressions, metrics.clicks, metrics.ctr, metrics.cost_micros
            FROM campaign
            WHERE $dateClause AND campaign.status != 'REMOVED'
        """.gaql()
        return when (
            val result = search(context, accessToken, developerToken, loginCustomerId, customerId, query, input)
        ) {
            is SearchResponse.Failure -> result.result
            is SearchResponse.Success -> {
                // Result elements that are not JSON objects are skipped silently instead of
                // failing the page.
                val items = result.results.mapNotNull { element ->
                    val row = element as? JsonObject ?: return@mapNotNull null
                    val campaign = row.objectValue("campaign")
                    // A missing id yields "". In that case recordEntity records nothing and fields
                    // drops the key from the item.
                    val campaignId = campaign.str("id")
                    recordEntity(context, customerId, "campaign", campaignId)
                    // fields omits every empty value, so an absent metric is missing from the item
                    // rather than present as an empty string. str tries the camelCase key first
                    // and then the snake_case one.
                    fields(
                        "campaignId" to campaignId,
                        "campaignName" to campaign.str("name").truncateUntrustedName(),
                        "status" to campaign.str("status"),
                        "advertisingChannelType" to campaign.str("advertisingChannelType", "advertising_channel_type"),
                        "budgetAmountMicros" to row.objectValue("campaignBudget").str("amountMicros", "amount_micros"),
                        "impressions" to row.objectValue("metrics").str("impressions"),
                        "clicks" to row.objectValue("metrics").str("clicks"),
                        "ctr" to row.objectValue("metrics").str("ctr"),
                        "costMicros" to row.objectValue("metrics").str("costMicros", "cost_micros"),
                    )
                }
                context.evidence.recordSummary("google ads campaigns read customer=$customerId count=${items.size}")
                // A page token from the provider is wrapped into a cursor bound to this tenant,
                // connection and capability. With no token, the page reports no more results.
                ok(context, items, nextCursor(context, result.nextPageToken))
            }
        }
    }

    // Follows the same flow as listCampaigns, over ad groups. Each row also carries the name of
    // its campaign.
    private suspend fun listAdGroups(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val customerId = when (
            val customer = requireCustomerId(context, accessToken, developerToken, loginCustomerId, input)
        ) {
            is CustomerIdResolution.Failure -> return customer.result
            is CustomerIdResolution.Success -> customer.customerId
        }
        val dateClause = dateClause(input) ?: return fail(CapabilityError.INVALID_INPUT, DATE_RANGE_MESSAGE)
        val query = """
            SELECT ad_group.id, ad_group.name, ad_group.status, campaign.name,
                   metrics.impressions, metrics.clicks, metrics.cost_micros
            FROM ad_group
            WHERE $dateClause AND ad_group.status != 'REMOVED'
        """.gaql()
        return when (
            val result = search(context, accessToken, developerToken, loginCustomerId, customerId, query, input)
        ) {
            is SearchResponse.Failure -> result.result
            is SearchResponse.Success -> {
                val items = result.results.mapNotNull { element ->
                    val row = element as? JsonObject ?: return@mapNotNull null
                    val adGroup = row.objectValue("adGroup")
                    val adGroupId = adGroup.str("id")
                    // The entity kind is "ad-group", giving references such as
                    // "google-ads:customer:1234567890/ad-group:77".
                    recordEntity(context, customerId, "ad-group", adGroupId)
                    fields(
                        "adGroupId" to adGroupId,
                        "adGroupName" to adGroup.str("name").truncateUntrustedName(),
                        "status" to adGroup.str("status"),
                        "campaignName" to row.objectValue("campaign").str("name").truncateUntrustedName(),
                        "impressions" to row.objectValue("metrics").str("impressions"),
                        "clicks" to row.objectValue("metrics").str("clicks"),
                        "costMicros" to row.objectValue("metrics").str("costMicros", "cost_micros"),
                    )
                }
                context.evidence.recordSummary("google ads ad groups read customer=$customerId count=${items.size}")
                ok(context, items, nextCursor(context, result.nextPageToken))
            }
        }
    }

    // Returns one row per result with the date segment and metrics. No per-row entity is recorded;
    // only the customer reference is recorded once, after mapping.
    private suspend fun listPerformance(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val customerId = when (
            val customer = requireCustomerId(context, accessToken, developerToken, loginCustomerId, input)
        ) {
            is CustomerIdResolution.Failure -> return customer.result
            is CustomerIdResolution.Success -> customer.customerId
        }
        val dateClause = dateClause(input) ?: return fail(CapabilityError.INVALID_INPUT, DATE_RANGE_MESSAGE)
        val query = """
            SELECT segments.date, metrics.impressions, metrics.clicks, metrics.ctr,
                   metrics.average_cpc, metrics.cost_micros, metrics.conversions
            FROM campaign
            WHERE $dateClause AND campaign.status != 'REMOVED'
        """.gaql()
        return when (
            val result = search(context, accessToken, developerToken, loginCustomerId, customerId, query, input)
        ) {
            is SearchResponse.Failure -> result.result
            is SearchResponse.Success -> {
                val items = result.results.mapNotNull { element ->
                    val row = element as? JsonObject ?: return@mapNotNull null
                    // The averageCpcMicros output key takes its value from averageCpc or
                    // average_cpc in the row's metrics.
                    fields(
                        "date" to row.objectValue("segments").str("date"),
                        "impressions" to row.objectValue("metrics").str("impressions"),
                        "clicks" to row.objectValue("metrics").str("clicks"),
                        "ctr" to row.objectValue("metrics").str("ctr"),
                        "averageCpcMicros" to row.objectValue("metrics").str("averageCpc", "average_cpc"),
                        "costMicros" to row.objectValue("metrics").str("costMicros", "cost_micros"),
                        "conversions" to row.objectValue("metrics").str("conversions"),
                    )
                }
                context.evidence.recordProviderEntityRef("google-ads:customer:$customerId")
                context.evidence.recordSummary("google ads performance read customer=$customerId count=${items.size}")
                ok(context, items, nextCursor(context, result.nextPageToken))
            }
        }
    }

    // Unlike the campaign and ad group reads, this query has no date clause and no status filter,
    // so date input is ignored.
    private suspend fun listBudgets(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val customerId = when (
            val customer = requireCustomerId(context, accessToken, developerToken, loginCustomerId, input)
        ) {
            is CustomerIdResolution.Failure -> return customer.result
            is CustomerIdResolution.Success -> customer.customerId
        }
        val query = """
            SELECT campaign_budget.id, campaign_budget.amount_micros, campaign_budget.explicitly_shared,
                   campaign_budget.status
            FROM campaign_budget
        """.gaql()
        return when (
            val result = search(context, accessToken, developerToken, loginCustomerId, customerId, query, input)
        ) {
            is SearchResponse.Failure -> result.result
            is SearchResponse.Success -> {
                val items = result.results.mapNotNull { element ->
                    val row = element as? JsonObject ?: return@mapNotNull null
                    val budget = row.objectValue("campaignBudget")
                    val budgetId = budget.str("id")
                    recordEntity(context, customerId, "campaign-budget", budgetId)
                    fields(
                        "budgetId" to budgetId,
                        "amountMicros" to budget.str("amountMicros", "amount_micros"),
                        "explicitlyShared" to budget.str("explicitlyShared", "explicitly_shared"),
                        "status" to budget.str("status"),
                    )
                }
                context.evidence.recordSummary("google ads budgets read customer=$customerId count=${items.size}")
                ok(context, items, nextCursor(context, result.nextPageToken))
            }
        }
    }

    // Lists conversion actions without a date clause. Each action is identified by its resource
    // name rather than by a numeric id field.
    private suspend fun listConversions(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val customerId = when (
            val customer = requireCustomerId(context, accessToken, developerToken, loginCustomerId, input)
        ) {
            is CustomerIdResolution.Failure -> return customer.result
            is CustomerIdResolution.Success -> customer.customerId
        }
        val query = """
            SELECT conversion_action.resource_name, conversion_action.name, conversion_action.type,
                   conversion_action.status
            FROM conversion_action
        """.gaql()
        return when (
            val result = search(context, accessToken, developerToken, loginCustomerId, customerId, query, input)
        ) {
            is SearchResponse.Failure -> result.result
            is SearchResponse.Success -> {
                val items = result.results.mapNotNull { element ->
                    val row = element as? JsonObject ?: return@mapNotNull null
                    val action = row.objectValue("conversionAction")
                    val resourceName = action.str("resourceName", "resource_name")
                    // Only the last path segment is recorded. For example,
                    // "customers/1234567890/conversionActions/555" gives "555", and it is recorded
                    // only if it is all digits.
                    recordEntity(context, customerId, "conversion-action", resourceName.substringAfterLast('/'))
                    fields(
                        "resourceName" to resourceName,
                        "name" to action.str("name").truncateUntrustedName(),
                        "type" to action.str("type"),
                        "status" to action.str("status"),
                    )
                }
                context.evidence.recordSummary("google ads conversions read customer=$customerId count=${items.size}")
                ok(context, items, nextCursor(context, result.nextPageToken))
            }
        }
    }

    // Both campaignId and status are validated before any customer lookup, so bad input never
    // reaches the network.
    private suspend fun updateCampaignStatus(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val campaignId = input["campaignId"]?.takeIf(::isResourceId)
            ?: return fail(CapabilityError.INVALID_INPUT, "campaign id must contain digits only")
        // The match is exact and case-sensitive: "paused" is rejected.
        val status = input["status"]?.takeIf { it in CAMPAIGN_MUTABLE_STATUSES }
            ?: return fail(CapabilityError.INVALID_INPUT, "campaign status must be PAUSED or ENABLED")
        val customerId = when (
            val customer = requireCustomerId(context, accessToken, developerToken, loginCustomerId, input)
        ) {
            is CustomerIdResolution.Failure -> return customer.result
            is CustomerIdResolution.Success -> customer.customerId
        }
        // Every interpolated value has passed a digits-only or fixed-set check, so no JSON
        // escaping is applied. gaql flattens the raw string's newlines and indentation to a single
        // line.
        val body = """
            {"operations":[{"update":{"resourceName":"customers/$customerId/campaigns/$campaignId","status":"$status"},"updateMask":"status"}],"partialFailure":false}
        """.gaql()
        val request = providerRequest(
            "POST",
            "customers/$customerId/campaigns:mutate",
            body,
            accessToken,
            developerToken,
            loginCustomerId,
        )
        // A timed-out write becomes OUTCOME_UNKNOWN, because the provider may already have applied
        // the change.
        val response = execute(context, request) ?: return timeout(isWrite = true)
        if (!response.isOk) return mapError(response, isWrite = true)
        // The body is parsed only to confirm it is a JSON object. Its contents are not read.
        if (parseObject(response.body) == null) return malformed()
        recordEntity(context, customerId, "campaign", campaignId)
        // The previous status is not fetched before the update.
        context.evidence.recordSummary(
            "google ads campaign status update customer=$customerId campaign=$campaignId before=not-read after=$status",
        )
        // The provider's request-id header, when present, is added to the evidence after the
        // summary.
        recordRequestId(context, response)
        return ok(
            context,
            listOf(
                mapOf(
                    "customerId" to customerId,
                    "campaignId" to campaignId,
                    "previousStatus" to "not-read",
                    "status" to status,
                ),
            ),
            null,
        )
    }

    // Reads the budget's current amount and shared flag first, then sends a mutate that changes
    // only amount_micros. Both the before and after values are reported.
    private suspend fun updateBudget(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val budgetId = input["budgetId"]?.takeIf(::isResourceId)
            ?: return fail(CapabilityError.INVALID_INPUT, "budget id must contain digits only")
        // "1000000000000000" passes and "1000000000000001" fails. "0" also passes, since only the
        // format and the upper bound are checked.
        val amountMicros = input["amountMicros"]?.takeIf(::isValidBudgetMicros)
            ?: return fail(CapabilityError.INVALID_INPUT, "amountMicros must be an integer string up to 1000000000000000")
        val customerId = when (
            val customer = requireCustomerId(context, accessToken, developerToken, loginCustomerId, input)
        ) {
            is CustomerIdResolution.Failure -> return customer.result
            is CustomerIdResolution.Success -> customer.customerId
        }
        // budgetId is digits-only, so it is placed unquoted into the filter.
        val beforeQuery = """
            SELECT campaign_budget.id, campaign_budget.amount_micros, campaign_budget.explicitly_shared,
                   campaign_budget.status
            FROM campaign_budget
            WHERE campaign_budget.id = $budgetId
        """.gaql()
        // An empty input map is passed so that any caller cursor is not applied to this
        // single-budget lookup.
        val before = when (
            val lookup = search(
                context,
                accessToken,
                developerToken,
                loginCustomerId,
                customerId,
                beforeQuery,
                emptyMap(),
            )
        ) {
            is SearchResponse.Failure -> return lookup.result
            is SearchResponse.Success -> lookup.results.firstOrNull() as? JsonObject
        } ?: return fail(CapabilityError.PROVIDER_NOT_FOUND, "google ads budget not found")
        val beforeBudget = before.objectValue("campaignBudget")
        // The returned row must carry the requested id. A row with a missing or different id
        // counts as not found.
        if (beforeBudget.str("id") != budgetId) {
            return fail(CapabilityError.PROVIDER_NOT_FOUND, "google ads budget not found")
        }
        // Both values fall back to "" when absent. fields then drops them from the result, but the
        // evidence summary still prints them empty.
        val beforeAmount = beforeBudget.str("amountMicros", "amount_micros")
        val explicitlyShared = beforeBudget.str("explicitlyShared", "explicitly_shared")
        val body = """
            {"operations":[{"update":{"resourceName":"customers/$customerId/campaignBudgets/$budgetId","amountMicros":"$amountMicros"},"updateMask":"amount_micros"}],"partialFailure":false}
        """.gaql()
        val request = providerRequest(
            "POST",
            "customers/$customerId/campaignBudgets:mutate",
            body,
            accessToken,
            developerToken,
            loginCustomerId,
        )
        // As with the status update, a timeout here is reported as OUTCOME_UNKNOWN rather than as
        // a failure.
        val response = execute(context, request) ?: return timeout(isWrite = true)
        if (!response.isOk) return mapError(response, isWrite = true)
        if (parseObject(response.body) == null) return malformed()
        recordEntity(context, customerId, "campaign-budget", budgetId)
        context.evidence.recordSummary(
            "google ads budget update customer=$customerId budget=$budgetId before=$beforeAmount " +
                "after=$amountMicros explicitlyShared=$explicitlyShared",
        )
        recordRequestId(context, response)
        return ok(
            context,
            listOf(
                fields(
                    "customerId" to customerId,
                    "budgetId" to budgetId,
                    "beforeAmountMicros" to beforeAmount,
                    "amountMicros" to amountMicros,
                    "explicitlyShared" to explicitlyShared,
                ),
            ),
            null,
        )
    }

    // Runs one page of a query for a customer. Any failure is returned as a ready result that
    // callers pass straight back.
    private suspend fun search(
        context: ConnectorExecutionContext,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
        customerId: String,
        query: String,
        input: Map<String, String>,
    ): SearchResponse {
        // An invalid cursor fails before any request is sent.
        val pageToken = when (val cursor = resolvePageToken(context, input)) {
            is PageToken.Failure -> return SearchResponse.Failure(cursor.result)
            is PageToken.Value -> cursor.value
        }
        // Produces {"query":"…"}, or {"query":"…","pageToken":"…"} when continuing, with both
        // strings escaped by jsonString.
        val body = buildString {
            append("{\"query\":").append(jsonString(query))
            pageToken?.let { append(",\"pageToken\":").append(jsonString(it)) }
            append("}")
        }
        val request = providerRequest(
            "POST",
            "customers/$customerId/googleAds:search",
            body,
            accessToken,
            developerToken,
            loginCustomerId,
        )
        val response = execute(context, request) ?: return SearchResponse.Failure(timeout(isWrite = false))
        if (!response.isOk) return SearchResponse.Failure(mapError(response, isWrite = false))
        val root = parseObject(response.body) ?: return SearchResponse.Failure(malformed())
        // A missing or non-array results field is malformed. An empty array is a valid empty page.
        val results = root["results"] as? JsonArray ?: return SearchResponse.Failure(malformed())
        // A blank or non-string nextPageToken is treated as the last page.
        val nextPageToken = (root["nextPageToken"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        return SearchResponse.Success(results, nextPageToken)
    }

    // An absent or blank cursor means the first page, represented as a null token.
    private fun resolvePageToken(context: ConnectorExecutionContext, input: Map<String, String>): PageToken {
        val rawCursor = input["cursor"]?.takeIf { it.isNotBlank() } ?: return PageToken.Value(null)
        // Decoding is checked against the tenant, connection and capability of this call. A null
        // result is reported as an invalid or foreign cursor.
        val token = PaginationCursor.decode(rawCursor, context.tenantId, context.connectionId, context.capabilityKey)
            ?: return PageToken.Failure(invalidCursor())
        return PageToken.Value(token)
    }

    // Null in gives null out, which ok turns into a page with no more results.
    private fun nextCursor(context: ConnectorExecutionContext, nextPageToken: String?): String? =
        nextPageToken?.let {
            PaginationCursor.encode(context.tenantId, context.connectionId, context.capabilityKey, it)
        }

    // The path is relative; the trusted-base header carries TRUSTED_BASE_KEY instead of a full
    // URL. Every request uses JSON for both the accepted and the sent content type.
    private fun providerRequest(
        method: String,
        relativePath: String,
        body: String,
        accessToken: String,
        developerToken: String,
        loginCustomerId: String?,
    ): SafeHttpRequest {
        val headers = buildMap {
            put("x-colter-trusted-base", TRUSTED_BASE_KEY)
            put("Authorization", "Bearer $accessToken")
            put("developer-token", developerToken)
            put("Accept", "application/json")
            put("Content-Type", "application/json")
            // The header is added only when a login customer id was supplied and normalised.
            loginCustomerId?.let { put("login-customer-id", it) }
        }
        return SafeHttpRequest(method, relativePath, headers, body)
    }

    // Returns null when the request timed out.
    private suspend fun execute(context: ConnectorExecutionContext, request: SafeHttpRequest): SafeHttpResponse? {
        // Any non-timeout response, including an error status, is passed back for the caller to
        // inspect with isOk.
        val response = context.http.execute(request)
        return if (response.timedOut) null else response
    }

    // Maps provider statuses to capability errors. Only the 429 case carries a retry delay, of
    // GOOGLE_ADS_RATE_LIMIT_RETRY_MILLIS. Any status outside the listed cases, such as 409 or a
    // redirect, becomes INTERNAL_ERROR with the code in the message.
    private fun mapError(response: SafeHttpResponse, isWrite: Boolean): ConnectorOperationResult =
        when (response.status) {
            400 -> fail(CapabilityError.INVALID_INPUT, "google ads rejected the request")
            401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "google ads credential rejected")
            403 -> fail(CapabilityError.PROVIDER_FORBIDDEN, "google ads denied permission for this operation")
            404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "google ads resource not found")
            429 -> ConnectorOperationResult(
                OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_RATE_LIMITED,
                errorMessage = "google ads rate limit",
                retryAfterMillis = GOOGLE_ADS_RATE_LIMIT_RETRY_MILLIS,
            )
            500, 502, 503, 504 ->
                fail(CapabilityError.PROVIDER_UNAVAILABLE, "google ads unavailable (HTTP ${response.status})")
            else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected google ads status ${response.status}")
        }

    // Separates reads, which can simply be retried, from writes, whose effect is unknown after a
    // timeout.
    private fun timeout(isWrite: Boolean): ConnectorOperationResult =
        if (isWrite) {
            ConnectorOperationResult(
                OperationStatus.OUTCOME_UNKNOWN,
                error = CapabilityError.OUTCOME_UNKNOWN,
                errorMessage = "google ads write timed out; outcome unknown",
            )
        } else {
            fail(CapabilityError.PROVIDER_TIMEOUT, "google ads request timed out")
        }

    private fun malformed(): ConnectorOperationResult =
        fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "google ads returned a malformed response")

    private fun invalidCursor(): ConnectorOperationResult =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    // Each successful call records exactly one OPERATION usage unit, whatever the number of items.
    // hasMore is true exactly when a next cursor exists.
    private fun ok(
        context: ConnectorExecutionContext,
        items: List<Map<String, String>>,
        nextCursor: String?,
    ): ConnectorOperationResult {
        context.usage.record("OPERATION", 1L)
        return ConnectorOperationResult(
            OperationStatus.SUCCEEDED,
            ResultPage(items, nextCursor, nextCursor != null),
            usageUnits = 1L,
            usageUnitType = "OPERATION",
        )
    }

    private fun fail(error: CapabilityError, message: String): ConnectorOperationResult =
        ConnectorOperationResult(OperationStatus.FAILED, error = error, errorMessage = message)

    // Builds a reference such as "google-ads:customer:1234567890/campaign:42". An empty or
    // non-numeric id is skipped without error.
    private fun recordEntity(
        context: ConnectorExecutionContext,
        customerId: String,
        entityKind: String,
        entityId: String,
    ) {
        if (isResourceId(entityId)) {
            context.evidence.recordProviderEntityRef("google-ads:customer:$customerId/$entityKind:$entityId")
        }
    }

    private fun recordRequestId(context: ConnectorExecutionContext, response: SafeHttpResponse) {
        // Header names are matched without regard to case. The first non-blank value is used and
        // cut to 256 characters; if none is found, nothing is recorded.
        val requestId = response.headers.entries
            .firstOrNull { (key, value) -> key.equals("request-id", ignoreCase = true) && value.isNotBlank() }
            ?.value
            ?.take(MAX_REQUEST_ID_CHARS)
            ?: return
        context.evidence.recordSummary("google ads request-id=$requestId")
    }

    // Parse errors, and valid JSON whose root is an array or primitive, both yield null.
    private fun parseObject(body: String): JsonObject? =
        runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject

    // Null-propagating, so a chain such as row.objectValue("metrics").str("clicks") yields "" when
    // any level is missing.
    private fun JsonObject?.objectValue(key: String): JsonObject? = this?.get(key) as? JsonObject

    // First non-null primitive content among the given keys, or "" when none is present.
    private fun JsonObject?.str(vararg keys: String): String =
        keys.asSequence()
            .mapNotNull { key -> (this?.get(key) as? JsonPrimitive)?.contentOrNull }
            .firstOrNull()
            ?: ""

    // Drops entries whose value is empty.
    private fun fields(vararg entries: Pair<String, String>): Map<String, String> =
        entries.filter { (_, value) -> value.isNotEmpty() }.toMap()

    // A 501-character name becomes its first 500 characters plus one ellipsis character. Names of
    // 500 characters or fewer are unchanged.
    private fun String.truncateUntrustedName(): String =
        if (length <= MAX_UNTRUSTED_NAME_CHARS) this else take(MAX_UNTRUSTED_NAME_CHARS) + "\u2026"

    // Collapses a multi-line query or body into a single line.
    private fun String.gaql(): String =
        lineSequence().joinToString(" ") { it.trim() }.replace(Regex("\\s+"), " ").trim()

    // Only tab, newline, carriage return, double quote and backslash are escaped. For example, a"b
    // becomes "a\"b". All other characters are copied as they are.
    private fun jsonString(value: String): String = buildString {
        append('"')
        for (character in value) {
            when (character) {
                '\t' -> append("\\t")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> append(character)
            }
        }
        append('"')
    }

    // Accepts exactly one form: a preset dateRange, or both startDate and endDate. Null means the
    // input is invalid, and callers map that to DATE_RANGE_MESSAGE.
    private fun dateClause(input: Map<String, String>): String? {
        val dateRange = input["dateRange"]
        val startDate = input["startDate"]
        val endDate = input["endDate"]
        // Mixing a preset with either explicit date is rejected, rather than letting one form win.
        if (dateRange != null && (startDate != null || endDate != null)) return null
        if (dateRange != null) {
            // LAST_30_DAYS yields "segments.date DURING LAST_30_DAYS". Any other value, including
            // lowercase, yields null.
            return dateRange.takeIf { it in DATE_RANGE_PRESETS }?.let { "segments.date DURING $it" }
        }
        // Supplying only one of the two dates is rejected.
        if (startDate == null || endDate == null) return null
        // The pattern fixes the shape before parsing. LocalDate.parse then rejects well-shaped but
        // impossible values, such as month 13.
        if (!ISO_DATE.matches(startDate) || !ISO_DATE.matches(endDate)) return null
        val start = runCatching { LocalDate.parse(startDate) }.getOrNull() ?: return null
        val end = runCatching { LocalDate.parse(endDate) }.getOrNull() ?: return null
        // Equal start and end dates are allowed and select a single day.
        if (end.isBefore(start)) return null
        return "segments.date BETWEEN '$startDate' AND '$endDate'"
    }

    // Only hyphens are stripped, so an id with spaces or dots fails the ten-digit check.
    private fun normaliseCustomerId(raw: String): String? = raw.replace("-", "").takeIf(::isCustomerId)

    private fun isCustomerId(value: String): Boolean = CUSTOMER_ID.matches(value)

    private fun isResourceId(value: String): Boolean = RESOURCE_ID.matches(value)

    // The 18-digit pattern keeps the value within Long range before toLongOrNull, which is then
    // compared against MAX_BUDGET_MICROS.
    private fun isValidBudgetMicros(value: String): Boolean =
        BUDGET_MICROS.matches(value) && value.toLongOrNull()?.let { it <= MAX_BUDGET_MICROS } == true

    // Each of these result-or-failure wrappers lets a helper hand back either a value or a
    // finished ConnectorOperationResult that the caller returns directly.
    private sealed interface AccessibleCustomers {
        data class Success(val ids: List<String>) : AccessibleCustomers
        data class Failure(val result: ConnectorOperationResult) : AccessibleCustomers
    }

    private sealed interface CustomerIdResolution {
        data class Success(val customerId: String) : CustomerIdResolution
        data class Failure(val result: ConnectorOperationResult) : CustomerIdResolution
    }

    private sealed interface SearchResponse {
        data class Success(val results: JsonArray, val nextPageToken: String?) : SearchResponse
        data class Failure(val result: ConnectorOperationResult) : SearchResponse
    }

    // A null value means no cursor was given, so the search starts at the first page.
    private sealed interface PageToken {
        data class Value(val value: String?) : PageToken
        data class Failure(val result: ConnectorOperationResult) : PageToken
    }

    companion object {
        const val MODULE_KEY = "google-ads"
        const val TRUSTED_BASE_KEY = "google-ads"
        const val DEVELOPER_TOKEN_ENV = "GOOGLE_ADS_DEVELOPER_TOKEN"
        const val ACCESSIBLE_CUSTOMERS_PATH = "customers:listAccessibleCustomers"
        const val GOOGLE_ADS_RATE_LIMIT_RETRY_MILLIS = 60_000L

        const val CAP_ACCOUNTS_READ = "google_ads.accounts.read"
        const val CAP_CAMPAIGNS_READ = "google_ads.campaigns.read"
        const val CAP_AD_GROUPS_READ = "google_ads.ad_groups.read"
        const val CAP_PERFORMANCE_READ = "google_ads.performance.read"
        const val CAP_BUDGETS_READ = "google_ads.budgets.read"
        const val CAP_CONVERSIONS_READ = "google_ads.conversions.read"
        const val CAP_CAMPAIGNS_STATUS_UPDATE = "google_ads.campaigns.status.update"
        const val CAP_BUDGETS_UPDATE = "google_ads.budgets.update"

        /**
         * Each triple holds the capability key, a description and a flag that is true only for the
         * two update capabilities. execute accepts only the keys listed here.
         */
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_ACCOUNTS_READ, "List accessible Google Ads customers", false),
            Triple(CAP_CAMPAIGNS_READ, "Read campaigns and campaign metrics", false),
            Triple(CAP_AD_GROUPS_READ, "Read ad groups and metrics", false),
            Triple(CAP_PERFORMANCE_READ, "Read daily campaign performance", false),
            Triple(CAP_BUDGETS_READ, "Read campaign budgets", false),
            Triple(CAP_CONVERSIONS_READ, "Read conversion actions", false),
            Triple(CAP_CAMPAIGNS_STATUS_UPDATE, "Pause or enable a campaign", true),
            Triple(CAP_BUDGETS_UPDATE, "Update a campaign budget amount", true),
        )

        private val KNOWN_CAPABILITIES = CAPABILITIES.map { it.first }.toSet()

        /**
         * Customer ids are exactly ten digits. Resource ids are 1 to 20 digits. Budget amounts are
         * 1 to 18 digits before the numeric bound is applied.
         */
        private val CUSTOMER_ID = Regex("^[0-9]{10}$")
        private val RESOURCE_ID = Regex("^[0-9]{1,20}$")
        private val BUDGET_MICROS = Regex("^[0-9]{1,18}$")
        private val ISO_DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

        private val DATE_RANGE_PRESETS = setOf("LAST_7_DAYS", "LAST_30_DAYS", "LAST_90_DAYS")

        private val CAMPAIGN_MUTABLE_STATUSES = setOf("PAUSED", "ENABLED")

        /**
         * Checked by isValidBudgetMicros and quoted in the updateBudget error message, so the two
         * must be kept in step.
         */
        private const val MAX_BUDGET_MICROS = 1_000_000_000_000_000L

        /**
         * Limits provider-supplied names through truncateUntrustedName and request ids through
         * recordRequestId, respectively.
         */
        private const val MAX_UNTRUSTED_NAME_CHARS = 500
        private const val MAX_REQUEST_ID_CHARS = 256

        private const val DATE_RANGE_MESSAGE = "dateRange (LAST_7_DAYS/LAST_30_DAYS/LAST_90_DAYS) or startDate/endDate required"
    }
}
