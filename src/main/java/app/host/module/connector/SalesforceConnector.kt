/*
 * Runs CRM capabilities against a Salesforce org's REST API, turning each capability key into a
 * SOQL query, a record create or a record update, and mapping the JSON replies into flat string
 * maps inside a ResultPage. The execute method checks the capability, resolves a token and the org
 * instance URL, then hands off to one of the read, pipeline, create or update helpers. Those
 * helpers share one call path that attaches auth and the trusted-base header, plus common result
 * builders for success, failure, timeout and malformed replies. Read paging works by wrapping the
 * provider's query locator in an opaque cursor and unwrapping it on the next call.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Salesforce CRM connector against the REST API v62.0, registered as the `salesforce-crm`
 * module key.
 *
 * Every request is a relative path carrying the `x-colter-trusted-base: salesforce-crm`
 * header, sent against the connection's provider API base with the credential's bearer token.
 */
class SalesforceConnector : ModuleConnector {

    /**
     * Returned to the host as this connector's key; it is the same string that is sent as the
     * trusted-base header value.
     */
    override val moduleKey: String = MODULE_KEY

    /**
     * Checks run in a fixed order (capability, credential, token, instance URL) so the first
     * missing piece decides the error, and no HTTP call is made until all four pass.
     */
    override suspend fun execute(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Rejecting unknown keys here means the else branch of the dispatch below is reached only
        // if the set and the when fall out of step.
        if (context.capabilityKey !in KNOWN_CAPABILITIES) {
            return fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
        val cred = context.credential.resolve()
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for salesforce-crm connection")
        // An access token is preferred; the bearer token is used only when the access token is
        // null.
        val token = cred.accessToken ?: cred.bearerToken
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "salesforce credential has no usable token")
        // The instance URL from the runtime context becomes the base that every relative request
        // path is resolved against.
        val base = context.providerRuntimeContext.instanceUrl
            ?: return fail(CapabilityError.CONNECTION_NOT_READY, "salesforce instance_url unavailable - reconnect")

        // Each object kind reuses the same generic helper with its own field list and mapper;
        // activities have no update branch and the pipeline read takes no input at all.
        return when (context.capabilityKey) {
            CAP_CONTACTS_READ -> readObjects(context, token, base, input, "Contact", CONTACT_FIELDS, ::mapContact)
            CAP_COMPANIES_READ -> readObjects(context, token, base, input, "Account", ACCOUNT_FIELDS, ::mapCompany)
            CAP_OPPS_READ -> readObjects(context, token, base, input, "Opportunity", OPPORTUNITY_FIELDS, ::mapOpportunity)
            CAP_ACTIVITIES_READ -> readObjects(context, token, base, input, "Task", TASK_FIELDS, ::mapActivity)
            CAP_PIPELINE_READ -> readPipeline(context, token, base)
            CAP_CONTACTS_CREATE -> createObject(context, token, base, input, "Contact", CONTACT_WRITE_FIELDS, ::mapContact)
            CAP_COMPANIES_CREATE -> createObject(context, token, base, input, "Account", ACCOUNT_WRITE_FIELDS, ::mapCompany)
            CAP_OPPS_CREATE -> createObject(context, token, base, input, "Opportunity", OPPORTUNITY_WRITE_FIELDS, ::mapOpportunity)
            CAP_ACTIVITIES_CREATE -> createObject(context, token, base, input, "Task", TASK_WRITE_FIELDS, ::mapActivity)
            CAP_CONTACTS_UPDATE -> updateObject(context, token, base, input, "Contact", CONTACT_WRITE_FIELDS, ::mapContact)
            CAP_COMPANIES_UPDATE -> updateObject(context, token, base, input, "Account", ACCOUNT_WRITE_FIELDS, ::mapCompany)
            CAP_OPPS_UPDATE -> updateObject(context, token, base, input, "Opportunity", OPPORTUNITY_WRITE_FIELDS, ::mapOpportunity)
            else -> fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
    }

    // -- reads (SOQL query) ------------------------------------------------------------

    private suspend fun readObjects(
        context: ConnectorExecutionContext,
        token: String,
        base: String,
        input: Map<String, String>,
        sobject: String,
        fields: List<String>,
        mapper: (JsonObject) -> Map<String, String>,
    ): ConnectorOperationResult {
        // A missing or non-numeric limit becomes 50, and anything outside 1..200 is clamped, so
        // "500" gives 200 and "0" gives 1.
        val limit = clampLimit(input["limit"]?.toIntOrNull())
        val where = buildList {
            // Tasks are matched on Subject and every other object on Name; for example
            // nameContains O'Neil becomes Name LIKE '%O\'Neil%'.
            input["nameContains"]?.takeIf { it.isNotBlank() }?.let { add("${if (sobject == "Task") "Subject" else "Name"} LIKE '%${it.escapeSoql()}%'") }
            // A value that is not in yyyy-mm-dd form is dropped without an error, and a valid one
            // becomes LastModifiedDate >= yyyy-mm-ddT00:00:00Z.
            input["updatedSince"]?.takeIf { it.matches(DATE) }?.let { add("LastModifiedDate >= ${it}T00:00:00Z") }
        }
        // Any key outside these four fails the whole read, including keys such as id that are
        // valid for other capabilities.
        if (input.keys.any { it !in setOf("limit", "cursor", "nameContains", "updatedSince") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported filter")
        }
        // A blank cursor counts as no cursor, so the first page is built from the filters and
        // limit.
        val rawCursor = input["cursor"]?.takeIf { it.isNotBlank() }
        val path = if (rawCursor == null) {
            val soql = buildString {
                append("SELECT ").append(fields.joinToString(","))
                append(" FROM ").append(sobject)
                if (where.isNotEmpty()) append(" WHERE ").append(where.joinToString(" AND "))
                append(" ORDER BY LastModifiedDate DESC LIMIT ").append(limit)
            }
            "$API_BASE/query?q=${URLEncoder.encode(soql, Charsets.UTF_8)}"
        } else {
            // On a follow-up page the filters and limit are not used; the decoded cursor alone
            // chooses the next batch, and a null decode result is rejected.
            val cursor = PaginationCursor.decode(rawCursor, context.tenantId, context.connectionId, context.capabilityKey)
                ?: return invalidCursor()
            // If the decoded value lacks the locator: prefix, the whole string is checked against
            // the locator pattern instead.
            val locator = cursor.removePrefix("locator:")
            // The locator goes straight into the URL path, so anything outside the strict pattern
            // is refused before a request is sent.
            if (!QUERY_LOCATOR.matches(locator)) return invalidCursor()
            "$API_BASE/query/$locator"
        }
        // A null response means the transport timed out; reads report this as a provider timeout.
        val resp = call(context, token, base, "GET", path) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        val obj = parseObject(resp.body) ?: return malformed()
        val records = obj["records"] as? JsonArray ?: return malformed()
        // Entries in the records array that are not JSON objects are skipped rather than failing
        // the page.
        val items = records.mapNotNull { (it as? JsonObject)?.let(mapper) }
        val done = (obj["done"] as? JsonPrimitive)?.contentOrNull
        val nextUrl = obj["nextRecordsUrl"]?.jsonPrimitive?.contentOrNull
        // Paging stops when done is the string true or when there is no next URL.
        val nextCursor = if (done == "true" || nextUrl == null) {
            null
        } else {
            // From a next URL ending in /query/01gAB-2000 the locator is 01gAB-2000, which is then
            // wrapped as locator:01gAB-2000; a URL without /query/ yields an empty locator and
            // ends paging.
            val locator = nextUrl.substringAfterLast("/query/", "")
            if (locator.isEmpty() || !QUERY_LOCATOR.matches(locator)) {
                null
            } else {
                PaginationCursor.encode(context.tenantId, context.connectionId, context.capabilityKey, "locator:$locator")
            }
        }
        // Only the object name and item count are recorded as evidence, not any field values.
        context.evidence.recordSummary("salesforce $sobject read count=${items.size}")
        return ok(context, items, nextCursor)
    }

    /**
     * Reads only active stages ordered by SortOrder in a single request, and always returns a null
     * cursor, so the result is one page.
     */
    private suspend fun readPipeline(
        context: ConnectorExecutionContext,
        token: String,
        base: String,
    ): ConnectorOperationResult {
        val soql = "SELECT ApiName,MasterLabel,DefaultProbability,IsActive,IsClosed,IsWon,SortOrder " +
            "FROM OpportunityStage WHERE IsActive = true ORDER BY SortOrder"
        val path = "$API_BASE/query?q=${URLEncoder.encode(soql, Charsets.UTF_8)}"
        val resp = call(context, token, base, "GET", path) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        val obj = parseObject(resp.body) ?: return malformed()
        val records = obj["records"] as? JsonArray ?: return malformed()
        // Empty values are removed, so a stage with no DefaultProbability simply has no
        // defaultProbability key.
        val items = records.mapNotNull { (it as? JsonObject)?.let { s ->
            mapOf(
                "id" to s.str("ApiName"),
                "name" to s.str("MasterLabel"),
                "defaultProbability" to s.str("DefaultProbability"),
                "isClosed" to s.str("IsClosed"),
                "isWon" to s.str("IsWon"),
                "sortOrder" to s.str("SortOrder"),
                "provider" to "salesforce",
                "providerRef" to "salesforce:OpportunityStage:${s.str("ApiName")}",
            ).filterValues { it.isNotEmpty() }
        } }
        context.evidence.recordSummary("salesforce pipeline stages read count=${items.size}")
        return ok(context, items, null)
    }

    // -- writes (POST/PATCH) -----------------------------------------------------------

    private suspend fun createObject(
        context: ConnectorExecutionContext,
        token: String,
        base: String,
        input: Map<String, String>,
        sobject: String,
        allowlist: List<String>,
        mapper: (JsonObject) -> Map<String, String>,
    ): ConnectorOperationResult {
        // Only allowlisted fields are sent; the id is never written.
        val fields = input.filterKeys { it in allowlist && it !in setOf("id") }
        // Fails before any HTTP call when the input shares no keys with the write allowlist.
        if (fields.isEmpty()) {
            return fail(CapabilityError.INVALID_INPUT, "no allowlisted fields supplied for create ($sobject)")
        }
        // The new id comes from the id field of the JSON reply, not from the request.
        val path = "$API_BASE/sobjects/$sobject/"
        val body = jsonFieldsBody(fields)
        val resp = call(context, token, base, "POST", path, body) ?: return timeout(isWrite = true)
        if (!resp.isOk) return mapError(resp, isWrite = true)
        val obj = parseObject(resp.body) ?: return malformed()
        // A reply that lacks an id still counts as success, with an empty id in the result.
        val newId = obj["id"]?.jsonPrimitive?.contentOrNull ?: ""
        // The provider reference is recorded as evidence before the result is built.
        context.evidence.recordProviderEntityRef("salesforce:$sobject:$newId")
        context.evidence.recordSummary("salesforce $sobject created id=$newId")
        return ok(context, listOf(mapOf(
            "id" to newId,
            "objectType" to sobject,
            "created" to "true",
            "provider" to "salesforce",
            "providerRef" to "salesforce:$sobject:$newId",
        )), null)
    }

    private suspend fun updateObject(
        context: ConnectorExecutionContext,
        token: String,
        base: String,
        input: Map<String, String>,
        sobject: String,
        allowlist: List<String>,
        mapper: (JsonObject) -> Map<String, String>,
    ): ConnectorOperationResult {
        // Accepts only 15 or 18 letters and digits, so a 16-character id is rejected before any
        // request is sent.
        val id = input["id"]?.takeIf { it.matches(SF_ID) } ?: return fail(CapabilityError.INVALID_INPUT, "salesforce record id required (15/18-char)")
        // Unknown keys are silently ignored here, unlike the read path, which rejects them.
        val fields = input.filterKeys { it in allowlist && it !in setOf("id") }
        if (fields.isEmpty()) {
            return fail(CapabilityError.INVALID_INPUT, "no allowlisted fields supplied for update ($sobject)")
        }
        // The id is safe to put in the path because it matched the id pattern above.
        val path = "$API_BASE/sobjects/$sobject/$id"
        val body = jsonFieldsBody(fields)
        val resp = call(context, token, base, "PATCH", path, body) ?: return timeout(isWrite = true)
        // Salesforce update returns 204 No Content on success.
        if (resp.status != 204 && !resp.isOk) return mapError(resp, isWrite = true)
        // Success is reported from the status alone; the reply body is never parsed.
        context.evidence.recordProviderEntityRef("salesforce:$sobject:$id")
        context.evidence.recordSummary("salesforce $sobject updated id=$id")
        return ok(context, listOf(mapOf(
            "id" to id,
            "objectType" to sobject,
            "updated" to "true",
            "provider" to "salesforce",
            "providerRef" to "salesforce:$sobject:$id",
        )), null)
    }

    // -- mappers ---------------------------------------------------------------------

    private fun mapContact(r: JsonObject): Map<String, String> = mapOf(
        "id" to r.str("Id"),
        "firstName" to r.str("FirstName"),
        "lastName" to r.str("LastName"),
        "email" to r.str("Email"),
        "phone" to r.str("Phone"),
        "companyRef" to r.str("AccountId"),
        "updatedAt" to r.str("LastModifiedDate"),
        "provider" to "salesforce",
        "providerRef" to "salesforce:Contact:${r.str("Id")}",
    ).filterValues { it.isNotEmpty() }

    private fun mapCompany(r: JsonObject): Map<String, String> = mapOf(
        "id" to r.str("Id"),
        "name" to r.str("Name"),
        "industry" to r.str("Industry"),
        "website" to r.str("Website"),
        "phone" to r.str("Phone"),
        "updatedAt" to r.str("LastModifiedDate"),
        "provider" to "salesforce",
        "providerRef" to "salesforce:Account:${r.str("Id")}",
    ).filterValues { it.isNotEmpty() }

    private fun mapOpportunity(r: JsonObject): Map<String, String> = mapOf(
        "id" to r.str("Id"),
        "name" to r.str("Name"),
        "amount" to r.str("Amount"),
        "stage" to r.str("StageName"),
        "probability" to r.str("Probability"),
        "closeDate" to r.str("CloseDate"),
        "companyRef" to r.str("AccountId"),
        "ownerRef" to r.str("OwnerId"),
        "updatedAt" to r.str("LastModifiedDate"),
        "provider" to "salesforce",
        "providerRef" to "salesforce:Opportunity:${r.str("Id")}",
    ).filterValues { it.isNotEmpty() }

    private fun mapActivity(r: JsonObject): Map<String, String> = mapOf(
        "id" to r.str("Id"),
        "title" to r.str("Subject"),
        "body" to r.str("Description"),
        "status" to r.str("Status"),
        "activityType" to "task",
        "updatedAt" to r.str("LastModifiedDate"),
        "provider" to "salesforce",
        "providerRef" to "salesforce:Task:${r.str("Id")}",
    ).filterValues { it.isNotEmpty() }

    // -- transport + result helpers --------------------------------------------------

    private suspend fun call(
        context: ConnectorExecutionContext,
        token: String,
        base: String,
        method: String,
        path: String,
        body: String? = null,
    ): SafeHttpResponse? {
        // Content-Type is added only when a body is sent, which happens for POST and PATCH.
        val headers = mapOf(
            "x-colter-trusted-base" to TRUSTED_BASE_KEY,
            "Accept" to "application/json",
            "Authorization" to "Bearer $token",
        ) + if (body != null) mapOf("Content-Type" to "application/json") else emptyMap()
        // The path stays relative and the instance URL is passed as the base override.
        val req = SafeHttpRequest(method, path, headers, body, trustedBaseOverrideUrl = base)
        val resp = context.http.execute(req)
        // A timed-out response is turned into null, and each caller maps null to the timeout
        // result.
        return if (resp.timedOut) null else resp
    }

    /**
     * Any body that does not parse as an array of objects with a string errorCode leaves the code
     * null.
     */
    private fun mapError(resp: SafeHttpResponse, isWrite: Boolean): ConnectorOperationResult {
        // The error body is an array of error objects; the first errorCode is used.
        val code = runCatching {
            val arr = json.parseToJsonElement(resp.body) as? JsonArray
            val first = (arr?.firstOrNull() as? JsonObject)
            (first?.get("errorCode") as? JsonPrimitive)?.contentOrNull
        }.getOrNull()
        // An exhausted org API limit surfaces as 403 with REQUEST_LIMIT_EXCEEDED.
        if (resp.status == 403 && code == "REQUEST_LIMIT_EXCEEDED") {
            // This is checked before the status table so a 403 caused by the org limit is reported
            // as rate limiting rather than as forbidden.
            return fail(CapabilityError.PROVIDER_RATE_LIMITED, "salesforce org API limit exhausted")
        }
        return when (resp.status) {
            // The provider error code is appended in parentheses only when one was found.
            400 -> fail(CapabilityError.INVALID_INPUT, "salesforce rejected the request${code?.let { " ($it)" } ?: ""}")
            401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "salesforce credential rejected")
            403 -> fail(CapabilityError.PROVIDER_FORBIDDEN, "salesforce denied permission for this operation")
            404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "salesforce resource not found")
            409 -> fail(CapabilityError.PROVIDER_CONFLICT, "salesforce reports a conflict")
            429 -> fail(CapabilityError.PROVIDER_RATE_LIMITED, "salesforce rate limit")
            500, 502, 503, 504 -> fail(CapabilityError.PROVIDER_UNAVAILABLE, "salesforce unavailable (HTTP ${resp.status})")
            else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected salesforce status ${resp.status}")
        }
    }

    /**
     * A timed-out write may still have been applied by the provider, so it is reported as an
     * unknown outcome rather than as a failure; a timed-out read is a plain timeout failure.
     */
    private fun timeout(isWrite: Boolean): ConnectorOperationResult = if (isWrite) ConnectorOperationResult(
        status = OperationStatus.OUTCOME_UNKNOWN,
        error = CapabilityError.OUTCOME_UNKNOWN,
        errorMessage = "salesforce write timed out; outcome unknown",
    ) else fail(CapabilityError.PROVIDER_TIMEOUT, "salesforce request timed out")

    /**
     * Used when the body is not a JSON object or lacks a records array.
     */
    private fun malformed(): ConnectorOperationResult =
        fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "salesforce returned a malformed response")

    /**
     * Records one OPERATION usage unit for each successful call; failure paths record no usage.
     */
    private fun ok(
        context: ConnectorExecutionContext,
        items: List<Map<String, String>>,
        nextCursor: String?,
    ): ConnectorOperationResult {
        // Usage is recorded on the context and also returned on the result.
        context.usage.record(unitType = "OPERATION", quantity = 1L)
        // hasMore is true exactly when a next cursor exists.
        return ConnectorOperationResult(
            status = OperationStatus.SUCCEEDED,
            data = ResultPage(items = items, nextCursor = nextCursor, hasMore = nextCursor != null),
            usageUnitType = "OPERATION",
            usageUnits = 1L,
        )
    }

    /**
     * Common failure builder; the message is free text and the error enum carries the category.
     */
    private fun fail(error: CapabilityError, message: String): ConnectorOperationResult =
        ConnectorOperationResult(status = OperationStatus.FAILED, error = error, errorMessage = message)

    /**
     * Used both when the cursor fails to decode and when its locator fails the pattern.
     */
    private fun invalidCursor(): ConnectorOperationResult =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    /**
     * The default is applied before clamping, so a null input always gives 50.
     */
    private fun clampLimit(raw: Int?): Int = (raw ?: DEFAULT_LIMIT).coerceIn(1, MAX_LIMIT)

    /**
     * Invalid JSON and valid JSON that is not an object, such as an array, both give null.
     */
    private fun parseObject(body: String): JsonObject? =
        runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject

    /**
     * Missing keys and JSON null give an empty string; a nested object or array under the key
     * makes jsonPrimitive throw.
     */
    private fun JsonObject?.str(key: String): String = this?.get(key)?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * Backslashes are doubled first so that the backslashes added for quotes are not doubled
     * again.
     */
    private fun String.escapeSoql(): String = replace("\\", "\\\\").replace("'", "\\'")

    /** Minimal JSON object body from a flat string map (keys field-allowlist checked). */
    private fun jsonFieldsBody(fields: Map<String, String>): String =
        fields.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (k, v) ->
            "\"$k\":${jsonString(v)}"
        }

    /**
     * Escapes quote, backslash, newline, carriage return and tab, and copies every other character
     * unchanged, so a"b becomes "a\"b".
     */
    private fun jsonString(value: String): String = buildString {
        append('"')
        for (ch in value) when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(ch)
        }
        append('"')
    }

    /**
     * Shared parser for reply bodies and error arrays.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        const val MODULE_KEY = "salesforce-crm"

        /** Value of the trusted-base header sent with every request. */
        const val TRUSTED_BASE_KEY = "salesforce-crm"

        /** Pinned Salesforce REST API version. */
        const val API_VERSION = "v62.0"
        /**
         * Becomes /services/data/v62.0, the prefix of every request path.
         */
        const val API_BASE = "/services/data/$API_VERSION"

        /**
         * Used when no valid limit is given; MAX_LIMIT caps any requested limit.
         */
        const val DEFAULT_LIMIT = 50
        const val MAX_LIMIT = 200

        /**
         * Matches 15 characters with an optional further 3 characters, allowing 15 or 18
         * characters in total.
         */
        private val SF_ID = Regex("^[A-Za-z0-9]{15}([A-Za-z0-9]{3})?$")
        /**
         * Checks shape only, so a value like 2024-13-99 still passes.
         */
        private val DATE = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
        // The query locator ends up in the provider query URL, so only a strictly safe
        // token is accepted.
        private val QUERY_LOCATOR = Regex("^[A-Za-z0-9-]{6,64}$")

        // Public capability keys.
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
         * Holds the same twelve keys as the when in execute and the CAPABILITIES list; add a new
         * capability to all three.
         */
        private val KNOWN_CAPABILITIES = setOf(
            CAP_CONTACTS_READ, CAP_CONTACTS_CREATE, CAP_CONTACTS_UPDATE,
            CAP_COMPANIES_READ, CAP_COMPANIES_CREATE, CAP_COMPANIES_UPDATE,
            CAP_OPPS_READ, CAP_OPPS_CREATE, CAP_OPPS_UPDATE,
            CAP_PIPELINE_READ, CAP_ACTIVITIES_READ, CAP_ACTIVITIES_CREATE,
        )

        /** (capability key, display name, whether it writes). */
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_CONTACTS_READ, "Read contacts", false),
            Triple(CAP_CONTACTS_CREATE, "Create contacts", true),
            Triple(CAP_CONTACTS_UPDATE, "Update contacts", true),
            Triple(CAP_COMPANIES_READ, "Read accounts (companies)", false),
            Triple(CAP_COMPANIES_CREATE, "Create accounts", true),
            Triple(CAP_COMPANIES_UPDATE, "Update accounts", true),
            Triple(CAP_OPPS_READ, "Read opportunities", false),
            Triple(CAP_OPPS_CREATE, "Create opportunities", true),
            Triple(CAP_OPPS_UPDATE, "Update opportunities", true),
            Triple(CAP_PIPELINE_READ, "Read opportunity stages (pipeline)", false),
            Triple(CAP_ACTIVITIES_READ, "Read activities (tasks)", false),
            Triple(CAP_ACTIVITIES_CREATE, "Create activities (tasks)", true),
        )

        // Per-object read and write field allowlists.
        private val CONTACT_FIELDS = listOf("Id", "FirstName", "LastName", "Email", "Phone", "AccountId", "LastModifiedDate")
        /**
         * Write lists leave out Id and LastModifiedDate, so these fields can never be sent in a
         * create or update body.
         */
        private val CONTACT_WRITE_FIELDS = listOf("FirstName", "LastName", "Email", "Phone", "AccountId")
        private val ACCOUNT_FIELDS = listOf("Id", "Name", "Industry", "Website", "Phone", "LastModifiedDate")
        private val ACCOUNT_WRITE_FIELDS = listOf("Name", "Industry", "Website", "Phone")
        /**
         * The read fields here feed both the SELECT clause and the keys that mapOpportunity reads,
         * so the two must change together.
         */
        private val OPPORTUNITY_FIELDS = listOf("Id", "Name", "Amount", "StageName", "Probability", "CloseDate", "AccountId", "OwnerId", "LastModifiedDate")
        /**
         * Probability and OwnerId can be read but are not in the write list, so they are never
         * sent on create or update.
         */
        private val OPPORTUNITY_WRITE_FIELDS = listOf("Name", "Amount", "StageName", "CloseDate", "AccountId")
        private val TASK_FIELDS = listOf("Id", "Subject", "Description", "Status", "LastModifiedDate")
        private val TASK_WRITE_FIELDS = listOf("Subject", "Description", "Status")
    }
}
