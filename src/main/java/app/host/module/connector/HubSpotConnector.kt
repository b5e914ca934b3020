/*
 * Connects a fixed set of CRM capability keys to a REST provider's object and pipeline endpoints.
 * execute checks the capability key, resolves a credential to a bearer token, then dispatches
 * either to a shared read, create or update routine, each given an object type, a property
 * allowlist and a mapper, or to the pipeline reader. Every routine sends its request through call
 * and turns timeouts, HTTP error statuses and unparsable bodies into failed results. Each returned
 * JSON object is projected into a flat string map. Successes go through ok, which records one
 * usage unit; reads wrap the provider's next-page token in a PaginationCursor tied to tenant,
 * connection and capability.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * HubSpot CRM connector: 12 capabilities — contacts, companies,
 * opportunities (deals), pipelines, activities (meetings). All traffic goes
 * through trusted-base key "hubspot-crm".
 */
class HubSpotConnector : ModuleConnector {

    override val moduleKey: String = MODULE_KEY

    /**
     * Shared parser; parseObject only ever builds untyped JSON trees with it.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The capability check runs before credential resolution, so an unknown key fails with
     * CAPABILITY_NOT_FOUND without ever touching the credential.
     */
    override suspend fun execute(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (context.capabilityKey !in KNOWN_CAPABILITIES) {
            return fail(
                CapabilityError.CAPABILITY_NOT_FOUND,
                "unsupported capability ${context.capabilityKey}",
            )
        }
        // A null from resolve is reported as PROVIDER_AUTH_EXPIRED, not as an internal error, so
        // callers treat it as a reconnect case.
        val credential = context.credential.resolve()
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED,
                "credential unavailable for hubspot-crm connection")
        // The first non-null field wins, in the order accessToken, bearerToken, apiKey; whichever
        // is chosen is sent as a Bearer token.
        val token = credential.accessToken
            ?: credential.bearerToken
            ?: credential.apiKey
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED,
                "hubspot credential has no usable token")

        // Contacts, companies and deals share the three generic routines and differ only in path
        // segment, allowlist and mapper. Activities have read and create only. The else branch
        // runs only if KNOWN_CAPABILITIES gains a key that has no branch here.
        return when (context.capabilityKey) {
            CAP_CONTACTS_READ ->
                readObjects(context, token, input, "contacts", CONTACT_READ_PROPS, this::mapContact)
            CAP_CONTACTS_CREATE ->
                createObject(context, token, input, "contacts", CONTACT_WRITE_PROPS, this::mapContact)
            CAP_CONTACTS_UPDATE ->
                updateObject(context, token, input, "contacts", CONTACT_WRITE_PROPS, this::mapContact)
            CAP_COMPANIES_READ ->
                readObjects(context, token, input, "companies", COMPANY_READ_PROPS, this::mapCompany)
            CAP_COMPANIES_CREATE ->
                createObject(context, token, input, "companies", COMPANY_WRITE_PROPS, this::mapCompany)
            CAP_COMPANIES_UPDATE ->
                updateObject(context, token, input, "companies", COMPANY_WRITE_PROPS, this::mapCompany)
            CAP_OPPS_READ ->
                readObjects(context, token, input, "deals", DEAL_READ_PROPS, this::mapDeal)
            CAP_OPPS_CREATE ->
                createObject(context, token, input, "deals", DEAL_WRITE_PROPS, this::mapDeal)
            CAP_OPPS_UPDATE ->
                updateObject(context, token, input, "deals", DEAL_WRITE_PROPS, this::mapDeal)
            CAP_PIPELINE_READ ->
                readPipelines(context, token)
            CAP_ACTIVITIES_READ ->
                readObjects(context, token, input, "meetings", ACTIVITY_READ_PROPS, this::mapActivity)
            CAP_ACTIVITIES_CREATE ->
                createObject(context, token, input, "meetings", ACTIVITY_WRITE_PROPS, this::mapActivity)
            else -> fail(CapabilityError.CAPABILITY_NOT_FOUND,
                "unsupported capability ${context.capabilityKey}")
        }
    }

    // ---- reads ----

    private suspend fun readObjects(
        context: ConnectorExecutionContext,
        token: String,
        input: Map<String, String>,
        objectType: String,
        allowlist: List<String>,
        mapper: (JsonObject) -> Map<String, String>,
    ): ConnectorOperationResult {
        // The limit comes from clampLimit, so a missing or non-numeric "limit" still yields a
        // valid page size.
        val limit = clampLimit(input["limit"]?.toIntOrNull())
        // A blank cursor counts as none. A non-blank one must decode against this same tenant,
        // connection and capability, otherwise the inner return exits readObjects with
        // invalidCursor before any HTTP call.
        val after = input["cursor"]?.takeIf { it.isNotBlank() }?.let {
            PaginationCursor.decode(it, context.tenantId, context.connectionId, context.capabilityKey)
                ?: return invalidCursor()
        }
        // For contacts at the default size this gives
        // "limit=50&properties=firstname,lastname,email,phone,company,jobtitle,lifecyclestage",
        // with "&after=…" added only when a cursor was decoded.
        val query = buildString {
            append("limit=$limit&properties=${allowlist.joinToString(",")}")
            if (after != null) append("&after=$after")
        }
        // call returns null only on timeout; a read timeout is a plain failure because nothing was
        // changed.
        val response = call(context, token, "GET", "$CRM_OBJECTS/$objectType?$query")
            ?: return timeout(isWrite = false)
        if (!response.isOk) return mapError(response, isWrite = false)

        // The body must be a JSON object holding a "results" array. Array elements that are not
        // objects are dropped silently rather than failing the page.
        val body = parseObject(response.body) ?: return malformed()
        val results = body["results"] as? JsonArray ?: return malformed()
        val items = results.mapNotNull { (it as? JsonObject)?.let { o -> mapper(o) } }
        // HubSpot pagination: paging.next.after is the opaque cursor to follow.
        val nextRaw = (body["paging"] as? JsonObject)
            ?.get("next")
            ?.let { it as? JsonObject }
            ?.get("after")
            ?.jsonPrimitive?.contentOrNull
        // The provider's raw token is never handed out; it is re-encoded so it can only be
        // replayed by the same tenant, connection and capability. A null here makes ok report
        // hasMore = false.
        val nextCursor = nextRaw?.let {
            PaginationCursor.encode(context.tenantId, context.connectionId, context.capabilityKey, it)
        }
        // Only the count is recorded as evidence, never field values.
        context.evidence.recordSummary("hubspot $objectType read count=${items.size}")
        return ok(context, items, nextCursor)
    }

    // ---- writes ----

    private suspend fun createObject(
        context: ConnectorExecutionContext,
        token: String,
        input: Map<String, String>,
        objectType: String,
        allowlist: List<String>,
        mapper: (JsonObject) -> Map<String, String>,
    ): ConnectorOperationResult {
        // Only allowlisted keys become properties; "id" and unrelated inputs such as "limit" are
        // discarded. An empty result fails with INVALID_INPUT before any request is sent.
        val properties = input.filterKeys { it in allowlist && it != "id" }
        if (properties.isEmpty()) {
            return fail(CapabilityError.INVALID_INPUT,
                "no allowlisted properties supplied for create ($objectType)")
        }
        val body = propertiesBody(properties)
        val response = call(context, token, "POST", "$CRM_OBJECTS/$objectType", body)
            ?: return timeout(isWrite = true)
        if (!response.isOk) return mapError(response, isWrite = true)
        // If the response lacks an id, no entity reference is recorded and the summary reads
        // "id=null".
        val item = mapper(parseObject(response.body) ?: return malformed())
        item["id"]?.let { context.evidence.recordProviderEntityRef("hubspot:$objectType:$it") }
        context.evidence.recordSummary("hubspot $objectType created id=${item["id"]}")
        return ok(context, listOf(item), null)
    }

    private suspend fun updateObject(
        context: ConnectorExecutionContext,
        token: String,
        input: Map<String, String>,
        objectType: String,
        allowlist: List<String>,
        mapper: (JsonObject) -> Map<String, String>,
    ): ConnectorOperationResult {
        // The id must be 1 to 20 ASCII digits, which also keeps slashes or query text out of the
        // PATCH path below. It is checked before the properties.
        val id = input["id"]?.takeIf { it.matches(ID) }
            ?: return fail(CapabilityError.INVALID_INPUT, "numeric object id required for update")
        // Same filtering as createObject, so "id" is used for the path but never sent as a
        // property.
        val properties = input.filterKeys { it in allowlist && it != "id" }
        if (properties.isEmpty()) {
            return fail(CapabilityError.INVALID_INPUT,
                "no allowlisted properties supplied for update ($objectType)")
        }
        val response = call(context, token, "PATCH", "$CRM_OBJECTS/$objectType/$id",
            propertiesBody(properties)) ?: return timeout(isWrite = true)
        if (!response.isOk) return mapError(response, isWrite = true)
        val item = mapper(parseObject(response.body) ?: return malformed())
        // The entity reference uses the validated input id, not any id echoed in the response.
        context.evidence.recordProviderEntityRef("hubspot:$objectType:$id")
        context.evidence.recordSummary("hubspot $objectType updated id=$id")
        return ok(context, listOf(item), null)
    }

    /**
     * Takes no input and does no paging: one request returns every non-archived deal pipeline as a
     * single page.
     */
    private suspend fun readPipelines(
        context: ConnectorExecutionContext,
        token: String,
    ): ConnectorOperationResult {
        val response = call(context, token, "GET", "$CRM_PIPELINES/deals?archived=false")
            ?: return timeout(isWrite = false)
        if (!response.isOk) return mapError(response, isWrite = false)
        val results = parseObject(response.body)?.get("results") as? JsonArray
            ?: return malformed()
        val pipelines = results.mapNotNull { element ->
            val p = element as? JsonObject ?: return@mapNotNull null
            // Stages are flattened to "id:label" pairs joined by "|". For example, stages s1/Open
            // and s2/Won give "s1:Open|s2:Won". A missing stages array gives "", which the filter
            // below then removes.
            val stages = (p["stages"] as? JsonArray)?.mapNotNull { stage ->
                (stage as? JsonObject)?.let { s ->
                    "${str(s, "id")}:${str(s, "label")}"
                }
            }?.joinToString("|") ?: ""
            // Empty values are dropped, but "provider" and "providerRef" always stay, even when
            // the pipeline id is missing.
            mapOf(
                "id" to str(p, "id"),
                "name" to str(p, "label"),
                "stages" to stages,
                "provider" to "hubspot",
                "providerRef" to "hubspot:pipeline:${str(p, "id")}",
            ).filterValues { v -> v.isNotEmpty() }
        }
        context.evidence.recordSummary("hubspot pipelines read count=${pipelines.size}")
        return ok(context, pipelines, null)
    }

    // ---- mapping (allowlisted property projection; raw JSON never escapes) ----

    private fun mapContact(o: JsonObject): Map<String, String> {
        // The mappers copy only the listed fields and rename provider keys to camelCase. A missing
        // "properties" object gives a null p, so str yields "" and those fields are filtered out.
        val p = o["properties"] as? JsonObject
        return mapOf(
            "id" to str(o, "id"),
            "firstName" to str(p, "firstname"),
            "lastName" to str(p, "lastname"),
            "email" to str(p, "email"),
            "phone" to str(p, "phone"),
            "company" to str(p, "company"),
            "jobTitle" to str(p, "jobtitle"),
            "lifecycleStage" to str(p, "lifecyclestage"),
            "updatedAt" to str(o, "updatedAt"),
            "provider" to "hubspot",
            "providerRef" to "hubspot:contacts:${str(o, "id")}",
        ).filterValues { it.isNotEmpty() }
    }

    /**
     * Same projection as mapContact, for company fields.
     */
    private fun mapCompany(o: JsonObject): Map<String, String> {
        val p = o["properties"] as? JsonObject
        return mapOf(
            "id" to str(o, "id"),
            "name" to str(p, "name"),
            "domain" to str(p, "domain"),
            "industry" to str(p, "industry"),
            "city" to str(p, "city"),
            "country" to str(p, "country"),
            "website" to str(p, "website"),
            "updatedAt" to str(o, "updatedAt"),
            "provider" to "hubspot",
            "providerRef" to "hubspot:companies:${str(o, "id")}",
        ).filterValues { it.isNotEmpty() }
    }

    /**
     * Same projection as mapContact; deal properties appear as name, amount, currency, stage,
     * closeDate and pipeline.
     */
    private fun mapDeal(o: JsonObject): Map<String, String> {
        val p = o["properties"] as? JsonObject
        return mapOf(
            "id" to str(o, "id"),
            "name" to str(p, "dealname"),
            "amount" to str(p, "amount"),
            "currency" to str(p, "deal_currency_code"),
            "stage" to str(p, "dealstage"),
            "closeDate" to str(p, "closedate"),
            "pipeline" to str(p, "pipeline"),
            "updatedAt" to str(o, "updatedAt"),
            "provider" to "hubspot",
            "providerRef" to "hubspot:deals:${str(o, "id")}",
        ).filterValues { it.isNotEmpty() }
    }

    /**
     * "activityType" is fixed to "meeting", because this mapper is only used with the meetings
     * object type.
     */
    private fun mapActivity(o: JsonObject): Map<String, String> {
        val p = o["properties"] as? JsonObject
        return mapOf(
            "id" to str(o, "id"),
            "title" to str(p, "hs_meeting_title"),
            "body" to str(p, "hs_meeting_body"),
            "timestamp" to str(p, "hs_timestamp"),
            "activityType" to "meeting",
            "provider" to "hubspot",
            "providerRef" to "hubspot:meetings:${str(o, "id")}",
        ).filterValues { it.isNotEmpty() }
    }

    // ---- transport / error mapping ----

    private suspend fun call(
        context: ConnectorExecutionContext,
        token: String,
        method: String,
        path: String,
        body: String? = null,
    ): SafeHttpResponse? {
        // Content-Type is added only when a body exists, so GET requests carry just the base-key,
        // Accept and Authorization headers.
        val request = SafeHttpRequest(
            method = method,
            relativePath = path,
            headers = mapOf(
                "x-colter-trusted-base" to TRUSTED_BASE_KEY,
                "Accept" to "application/json",
                "Authorization" to "Bearer $token",
            ) + (if (body != null) mapOf("Content-Type" to "application/json") else emptyMap()),
            body = body,
        )
        // Only timeouts become null. Every other response, error statuses included, returns to the
        // caller for isOk and mapError.
        val response = context.http.execute(request)
        return if (response.timedOut) null else response
    }

    /**
     * Maps statuses to CapabilityError values. 401 means the credential should be renewed and 403
     * means it lacks permission. Any status not listed, such as 501, becomes INTERNAL_ERROR.
     */
    private fun mapError(response: SafeHttpResponse, isWrite: Boolean): ConnectorOperationResult =
        when (response.status) {
            400 -> fail(CapabilityError.INVALID_INPUT, "hubspot rejected the request")
            401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "hubspot credential rejected")
            403 -> fail(CapabilityError.PROVIDER_FORBIDDEN,
                "hubspot denied permission for this operation")
            404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "hubspot resource not found")
            409 -> fail(CapabilityError.PROVIDER_CONFLICT, "hubspot reports a conflict")
            // Retry-After is looked up case-insensitively and read as whole seconds: "30" gives
            // 30000 ms. A missing or non-integer value falls back to 10000 ms.
            429 -> {
                val retryAfter = response.headers.entries
                    .firstOrNull { it.key.equals("retry-after", ignoreCase = true) }
                    ?.value?.toLongOrNull()?.times(1000)
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_RATE_LIMITED,
                    errorMessage = "hubspot rate limit",
                    retryAfterMillis = retryAfter ?: 10_000,
                )
            }
            500, 502, 503, 504 -> fail(CapabilityError.PROVIDER_UNAVAILABLE,
                "hubspot unavailable (HTTP ${response.status})")
            else -> fail(CapabilityError.INTERNAL_ERROR,
                "unexpected hubspot status ${response.status}")
        }

    /**
     * A timed-out write may still have been applied by the provider, so it reports OUTCOME_UNKNOWN
     * instead of FAILED to keep callers from assuming it is safe to resend.
     */
    private fun timeout(isWrite: Boolean): ConnectorOperationResult =
        if (isWrite) ConnectorOperationResult(
            status = OperationStatus.OUTCOME_UNKNOWN,
            error = CapabilityError.OUTCOME_UNKNOWN,
            errorMessage = "hubspot write timed out; outcome unknown",
        ) else fail(CapabilityError.PROVIDER_TIMEOUT, "hubspot request timed out")

    private fun malformed(): ConnectorOperationResult =
        fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "hubspot returned a malformed response")

    /**
     * Usage is recorded as a side effect on each call, so ok must run exactly once per successful
     * operation. hasMore follows directly from whether a cursor exists.
     */
    private fun ok(
        context: ConnectorExecutionContext,
        items: List<Map<String, String>>,
        nextCursor: String?,
    ): ConnectorOperationResult {
        context.usage.record("OPERATION", 1L)
        return ConnectorOperationResult(
            status = OperationStatus.SUCCEEDED,
            data = ResultPage(items = items, nextCursor = nextCursor, hasMore = nextCursor != null),
            usageUnits = 1L,
            usageUnitType = "OPERATION",
        )
    }

    private fun fail(error: CapabilityError, message: String) =
        ConnectorOperationResult(status = OperationStatus.FAILED, error = error, errorMessage = message)

    private fun invalidCursor() =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    /**
     * Missing input defaults to 50, and any value is forced into 1..100: "500" gives 100, and "0"
     * or "-3" gives 1.
     */
    private fun clampLimit(raw: Int?): Int = (raw ?: DEFAULT_LIMIT).coerceIn(1, MAX_LIMIT)

    /**
     * Parse exceptions are swallowed, and a valid JSON top level that is not an object (an array,
     * for example) also yields null, which callers turn into malformed().
     */
    private fun parseObject(body: String): JsonObject? =
        runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    /**
     * JSON null and absent keys both become "". Numeric primitives come back as their literal
     * text, for example an id of 123 becomes "123".
     */
    private fun str(obj: JsonObject?, key: String): String =
        obj?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()

    /**
     * The JSON is built by hand. Every key and value goes through escape, and all values are sent
     * as JSON strings.
     */
    private fun propertiesBody(properties: Map<String, String>): String =
        "{\"properties\":" +
            properties.entries.joinToString(",", "{", "}") { (k, v) ->
                "\"${escape(k)}\":\"${escape(v)}\""
            } + "}"

    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
            .replace("\t", "\\t")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }

    companion object {
        /**
         * The module key and the base key happen to share one value but are used separately: one
         * identifies the module, the other goes in the base-key request header.
         */
        const val MODULE_KEY = "hubspot-crm"
        const val TRUSTED_BASE_KEY = "hubspot-crm"
        /**
         * Path prefixes that call sends as relative paths; the actual host is resolved from the
         * base key.
         */
        const val CRM_OBJECTS = "/crm/objects/2026-03"
        const val CRM_PIPELINES = "/crm/pipelines/2026-03"
        const val DEFAULT_LIMIT = 50
        const val MAX_LIMIT = 100

        /**
         * Anchored pattern used by updateObject for object ids.
         */
        private val ID = Regex("^[0-9]{1,20}$")

        const val CAP_CONTACTS_READ = "crm.contacts.read"
        const val CAP_CONTACTS_CREATE = "crm.contacts.create"
        const val CAP_CONTACTS_UPDATE = "crm.contacts.update"
        const val CAP_COMPANIES_READ = "crm.companies.read"
        const val CAP_COMPANIES_CREATE = "crm.companies.create"
        const val CAP_COMPANIES_UPDATE = "crm.companies.update"
        const val CAP_OPPS_READ = "crm.opportunities.read"
        const val CAP_OPPS_CREATE = "crm.opportunities.create"
        const val CAP_OPPS_UPDATE = "crm.opportunities.update"
        const val CAP_PIPELINE_READ = "crm.pipeline.read"
        const val CAP_ACTIVITIES_READ = "crm.activities.read"
        const val CAP_ACTIVITIES_CREATE = "crm.activities.create"

        /**
         * Must list exactly the keys that execute dispatches on; execute rejects anything else
         * before resolving credentials.
         */
        private val KNOWN_CAPABILITIES = setOf(
            CAP_CONTACTS_READ, CAP_CONTACTS_CREATE, CAP_CONTACTS_UPDATE,
            CAP_COMPANIES_READ, CAP_COMPANIES_CREATE, CAP_COMPANIES_UPDATE,
            CAP_OPPS_READ, CAP_OPPS_CREATE, CAP_OPPS_UPDATE,
            CAP_PIPELINE_READ,
            CAP_ACTIVITIES_READ, CAP_ACTIVITIES_CREATE,
        )

        // 12 capabilities: key, label, and a flag that is set on write operations.
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_CONTACTS_READ, "Read contacts", false),
            Triple(CAP_CONTACTS_CREATE, "Create contacts", true),
            Triple(CAP_CONTACTS_UPDATE, "Update contacts", true),
            Triple(CAP_COMPANIES_READ, "Read companies", false),
            Triple(CAP_COMPANIES_CREATE, "Create companies", true),
            Triple(CAP_COMPANIES_UPDATE, "Update companies", true),
            Triple(CAP_OPPS_READ, "Read deals (opportunities)", false),
            Triple(CAP_OPPS_CREATE, "Create deals", true),
            Triple(CAP_OPPS_UPDATE, "Update deals", true),
            Triple(CAP_PIPELINE_READ, "Read deal pipelines", false),
            Triple(CAP_ACTIVITIES_READ, "Read activities (meetings)", false),
            Triple(CAP_ACTIVITIES_CREATE, "Create activities (meetings)", true),
        )

        private val CONTACT_READ_PROPS = listOf(
            "firstname", "lastname", "email", "phone", "company", "jobtitle", "lifecyclestage",
        )
        /**
         * Writes reuse the read allowlist (the same list instance), so any readable property can
         * also be set.
         */
        private val CONTACT_WRITE_PROPS = CONTACT_READ_PROPS

        private val COMPANY_READ_PROPS = listOf("name", "domain", "industry", "city", "country", "website")
        private val COMPANY_WRITE_PROPS = COMPANY_READ_PROPS

        private val DEAL_READ_PROPS = listOf(
            "dealname", "amount", "deal_currency_code", "dealstage", "closedate", "pipeline",
        )
        private val DEAL_WRITE_PROPS = DEAL_READ_PROPS

        private val ACTIVITY_READ_PROPS = listOf("hs_meeting_title", "hs_meeting_body", "hs_timestamp")
        /**
         * Same names as the read list but a separate list, so the two can be changed
         * independently.
         */
        private val ACTIVITY_WRITE_PROPS = listOf("hs_meeting_title", "hs_meeting_body", "hs_timestamp")
    }
}
