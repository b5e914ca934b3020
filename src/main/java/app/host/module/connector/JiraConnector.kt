/*
 * Turns one capability request, with a flat string-map input, into a single Jira REST call and
 * returns a ResultPage of flat string maps. execute checks the capability key, resolves the
 * credential into an ApiTarget (path prefix, Authorization header, optional base URL) and
 * dispatches to one handler per capability. Each handler validates its input, builds the path or
 * JSON body, sends it through call and maps the reply with the shared helpers. Every result is
 * FAILED with a CapabilityError, OUTCOME_UNKNOWN for a timed-out write, or SUCCEEDED with items
 * whose empty fields are dropped. Evidence and usage are recorded on the context only on success
 * paths, and any next cursor is bound to the tenant, connection and capability of the context.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import app.shared.domain.ResultPage
import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Jira Cloud connector (REST API v3) exposing a fixed set of typed capabilities.
 *
 * Endpoints and JQL are assembled here from validated inputs; callers never supply a raw path,
 * method or JQL. Bearer credentials address `ex/jira/{cloudId}/rest/api/3`, with the cloud id taken
 * from the connection's provider account id. `email:token` API keys use Basic auth against the
 * connection's own `*.atlassian.net` site. A write that times out reports OUTCOME_UNKNOWN.
 *
 * Pagination: JQL `/search/jql` is cursor-based (`nextPageToken`); projects is offset-based
 * (`startAt`). Cursors are PaginationCursor-bound: `token:<t>` for the search token, `startAt:<n>`
 * for offset paths.
 */
class JiraConnector : ModuleConnector {
    /**
     * Registry key for this connector; it equals MODULE_KEY, which has the same value as the
     * TRUSTED_BASE_KEY sent on every request.
     */
    override val moduleKey: String = MODULE_KEY
    /**
     * Lenient parser shared by parseObject and parseArray: extra fields in Jira replies do not
     * fail the parse, so only a missing expected array or a non-JSON body triggers malformed().
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun execute(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // The capability is checked before the credential is resolved, so an unknown key fails
        // with CAPABILITY_NOT_FOUND without touching the credential.
        if (context.capabilityKey !in KNOWN_CAPABILITIES) {
            return fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
        // A null credential and an unresolvable target both report PROVIDER_AUTH_EXPIRED, so the
        // error code alone does not tell a missing credential apart from a bad cloud id or site
        // host.
        val credential = context.credential.resolve()
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for jira connection")
        val target = resolveTarget(context, credential)
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "jira credential/site not resolvable")
        // Every branch receives the same resolved target; the else branch only makes the when
        // exhaustive over String, since the set check above has already rejected unknown keys.
        return when (context.capabilityKey) {
            CAP_PROJECTS_READ -> listProjects(context, target, input)
            CAP_ISSUES_READ -> readIssue(context, target, input)
            CAP_ISSUES_SEARCH -> searchIssues(context, target, input)
            CAP_ISSUES_CREATE -> createIssue(context, target, input)
            CAP_ISSUES_UPDATE -> updateIssue(context, target, input)
            CAP_COMMENTS_READ -> listComments(context, target, input)
            CAP_COMMENTS_CREATE -> addComment(context, target, input)
            CAP_STATUSES_READ -> listStatuses(context, target, input)
            CAP_TRANSITIONS_READ -> listTransitions(context, target, input)
            CAP_TRANSITIONS_EXECUTE -> executeTransition(context, target, input)
            CAP_USERS_READ -> searchUsers(context, target, input)
            else -> fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
    }

    /**
     * Per-call addressing: call prepends pathPrefix to each handler path and sends authHeader as
     * Authorization; overrideBaseUrl is null for bearer tokens and the https site URL for API
     * keys.
     */
    private data class ApiTarget(val pathPrefix: String, val authHeader: String, val overrideBaseUrl: String?)

    /**
     * Returns null whenever the credential cannot become an address. Precedence is accessToken,
     * then bearerToken, then apiKey, so a credential carrying both a token and an API key always
     * takes the bearer path.
     */
    private fun resolveTarget(context: ConnectorExecutionContext, credential: CloudCredential): ApiTarget? {
        return when {
            credential.accessToken != null || credential.bearerToken != null -> {
                val token = credential.accessToken ?: credential.bearerToken!!
                // The Atlassian cloud id comes from the connection's providerAccountId; unbound or
                // malformed ids make the target unresolvable.
                val cloudId = context.providerRuntimeContext.providerAccountId ?: return null
                // CLOUD_ID allows only 8 to 64 letters, digits and hyphens. Because the id is
                // spliced straight into the path prefix, anything else, such as a slash or a dot,
                // makes the target null before it can reach the URL.
                if (!CLOUD_ID.matches(cloudId)) return null
                ApiTarget("ex/jira/$cloudId/rest/api/3", "Bearer $token", null)
            }
            credential.apiKey != null -> {
                val pat = credential.apiKey!!
                // Only the presence of a colon is checked. A key without one makes the target
                // null, and any email:token pair proceeds unchanged.
                if (!pat.contains(":")) return null
                // API key (email:token, Basic auth). The host is the connection's providerIdentity,
                // which must be an Atlassian site.
                val site = context.providerIdentity
                // SITE_HOST accepts a single lowercase label of 1 to 63 characters before
                // .atlassian.net, so a host with a port, a path, uppercase letters or extra
                // subdomain levels is rejected.
                if (!SITE_HOST.matches(site)) return null
                // The whole email:token string is UTF-8 encoded and then Base64 encoded, as HTTP
                // Basic auth expects.
                val basic = Base64.getEncoder().encodeToString(pat.toByteArray(Charsets.UTF_8))
                // Requests for this credential go to the connection's own site host via overrideBaseUrl.
                ApiTarget("rest/api/3", "Basic $basic", "https://$site")
            }
            else -> null
        }
    }

    // ── projects.read ────────────────────────────────────────────────────

    private suspend fun listProjects(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // With no cursor the offset is 0. A cursor that fails to decode, or that carries a
        // non-numeric startAt, returns INVALID_INPUT before any request is sent.
        val start = resolveStartAt(context, input) ?: return invalidCursor()
        // A non-numeric limit string falls back to the default of 50, and the result is kept
        // within 1..100.
        val limit = clampLimit(input["limit"]?.toIntOrNull(), default = 50)
        val path = "project/search?maxResults=$limit&startAt=$start"
        val resp = call(context, target, "GET", path, null) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp)
        val root = parseObject(resp.body) ?: return malformed()
        val values = root["values"] as? JsonArray ?: return malformed()
        // Non-object entries in values are skipped, and filterValues drops empty fields, so a
        // project without a type has no projectType key rather than an empty one.
        val items = values.mapNotNull { el ->
            val p = el as? JsonObject ?: return@mapNotNull null
            mapOf(
                "id" to str(p, "id"),
                "key" to str(p, "key"),
                "name" to str(p, "name"),
                "projectType" to str(p, "projectTypeKey"),
            ).filterValues { it.isNotEmpty() }
        }
        // isLast is compared as raw primitive content, so only the literal false triggers an
        // offset cursor through this test; when isLast is missing, total decides.
        val isLast = (root["isLast"] as? JsonPrimitive)?.contentOrNull
        val nextPageToken = str(root, "nextPageToken")
        val total = str(root, "total")
        // A provider token is checked first. Otherwise an offset cursor is issued when isLast is
        // false or start plus the returned count is below total. Example: start 50, 50 items and
        // total 120 give startAt:100; total 100 with isLast absent gives no cursor.
        val next = when {
            nextPageToken.isNotEmpty() -> bindCursor(context, "token:$nextPageToken")
            isLast == "false" || total.toIntOrNull()?.let { start + items.size < it } == true ->
                bindCursor(context, "startAt:${start + items.size}")
            else -> null
        }
        context.evidence.recordSummary("jira projects read count=${items.size}")
        return ok(context, items, next)
    }

    // ── issues.read ──────────────────────────────────────────────────────

    private suspend fun readIssue(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val key = input["issueKey"]
        // ISSUE_KEY needs an uppercase letter, at least one more uppercase letter or digit, a
        // hyphen and digits: ENG-123 passes, while E-1 and eng-123 fail. The check runs before the
        // key is placed in the URL path.
        if (key == null || !ISSUE_KEY.matches(key)) {
            return fail(CapabilityError.INVALID_INPUT, "issueKey required (e.g. ENG-123)")
        }
        // The fields list limits the payload to what mapIssue reads. Only this request asks for
        // description, so only single-issue reads return description text.
        val path = "issue/$key?fields=summary,description,status,assignee,issuetype,project,created,updated"
        val resp = call(context, target, "GET", path, null) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp)
        val root = parseObject(resp.body) ?: return malformed()
        // The entity ref uses the requested key, not the key echoed in the reply.
        context.evidence.recordProviderEntityRef("jira:$key")
        context.evidence.recordSummary("jira issue read $key")
        return ok(context, listOf(mapIssue(root)), null)
    }

    // ── issues.search (typed builder — NO raw JQL escape hatch) ──────────

    private suspend fun searchIssues(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Build JQL from typed predicates only; values are shape-checked or escaped.
        val clauses = mutableListOf<String>()
        // A value that fails its shape check adds no clause and does not fail the request. For
        // example, project=eng is left out; if every supplied filter is left out, the
        // clauses.isEmpty check below rejects the call.
        input["project"]?.takeIf { PROJECT_KEY.matches(it) }?.let { clauses.add("project = $it") }
        // Status names pass SAFE_TEXT but are still escaped and quoted, because they may contain
        // spaces, as in In Progress.
        input["status"]?.takeIf { SAFE_TEXT.matches(it) }?.let { clauses.add("status = \"${escapeJql(it)}\"") }
        // ACCOUNT_ID admits no quote or backslash, so the value is quoted without going through
        // escapeJql.
        input["assignee"]?.takeIf { ACCOUNT_ID.matches(it) }?.let { clauses.add("assignee = \"$it\"") }
        // Free text is the only filter checked for nothing but being non-blank. escapeJql doubles
        // backslashes and escapes quotes so the text stays inside its JQL literal: input a"b
        // becomes text ~ "a\"b".
        input["text"]?.takeIf { it.isNotBlank() }?.let { clauses.add("text ~ \"${escapeJql(it)}\"") }
        // Only the four-two-two digit shape is checked, and the value goes into the clause
        // unquoted.
        input["updatedSince"]?.takeIf { DATE.matches(it) }?.let { clauses.add("updated >= $it") }
        // The typed builder offers no other way to express a query. Reject any field we do not
        // recognise instead of silently ignoring it.
        val recognised = setOf("project", "status", "assignee", "text", "updatedSince", "limit", "cursor")
        // Any key outside the recognised set fails the whole call, including a key such as jql.
        // The check runs after the clauses are built but before any request is sent.
        if (input.keys.any { it !in recognised }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported search filter")
        }
        if (clauses.isEmpty()) return fail(CapabilityError.INVALID_INPUT, "at least one search filter required")
        // Example: project=ENG and status=In Progress give project = ENG AND status = "In
        // Progress" ORDER BY updated DESC.
        val jql = clauses.joinToString(" AND ") + " ORDER BY updated DESC"

        val limit = clampLimit(input["limit"]?.toIntOrNull(), default = 50)
        // A blank cursor counts as no cursor, so the first page is fetched.
        val provedCursor = input["cursor"]?.takeIf { it.isNotBlank() }
        val token: String? = if (provedCursor != null) {
            // decode receives the same tenant, connection and capability that bindCursor used.
            // Only the token: prefix is stripped from the decoded value before it is sent back to
            // Jira.
            val decoded = PaginationCursor.decode(provedCursor, context.tenantId, context.connectionId, context.capabilityKey)
                ?: return invalidCursor()
            decoded.removePrefix("token:")
        } else {
            null
        }

        // The body is built by hand. jql and token are its only strings and both pass through
        // jsonString; maxResults is the Int from clampLimit.
        val body = buildString {
            append("{")
            append("\"jql\":").append(jsonString(jql))
            append(",\"maxResults\":").append(limit)
            // nextPageToken is added only when a cursor was supplied, which asks Jira for the
            // following page of the same search.
            if (token != null) append(",\"nextPageToken\":").append(jsonString(token))
            append(",\"fields\":[\"summary\",\"status\",\"assignee\",\"issuetype\",\"project\",\"created\",\"updated\"]")
            append("}")
        }
        // This search is sent as a POST but only reads, so it passes isWrite = false and a timeout
        // maps to PROVIDER_TIMEOUT rather than OUTCOME_UNKNOWN.
        val resp = call(context, target, "POST", "search/jql", body) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp)
        val root = parseObject(resp.body) ?: return malformed()
        val issues = root["issues"] as? JsonArray ?: return malformed()
        val items = issues.mapNotNull { (it as? JsonObject)?.let(::mapIssue) }
        // A cursor is issued only when isLast is not the literal true and a non-empty
        // nextPageToken is present, so a reply with no isLast but with a token still pages on.
        val isLastPage = (root["isLast"] as? JsonPrimitive)?.contentOrNull == "true"
        val nextToken = str(root, "nextPageToken")
        val next = if (!isLastPage && nextToken.isNotEmpty()) bindCursor(context, "token:$nextToken") else null
        context.evidence.recordSummary("jira issues search count=${items.size}")
        return ok(context, items, next)
    }

    // ── issues.create (WRITE; outcome UNKNOWN on timeout) ────────────────

    private suspend fun createIssue(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Project is required and must match PROJECT_KEY: an uppercase letter followed by up to
        // nine uppercase letters, digits or underscores.
        val project = input["project"]?.takeIf { PROJECT_KEY.matches(it) }
            ?: return fail(CapabilityError.INVALID_INPUT, "project key required (e.g. ENG)")
        val summary = input["summary"]?.takeIf { it.isNotBlank() }
            ?: return fail(CapabilityError.INVALID_INPUT, "summary required")
        // A missing issue type, or one that fails SAFE_TEXT, falls back to Task instead of failing
        // the call.
        val issueType = input["issueType"]?.takeIf { SAFE_TEXT.matches(it) } ?: "Task"
        // The fields are built as a JSON fragment and wrapped afterwards; the caller's strings
        // pass through jsonString or adfDoc.
        val fields = buildString {
            append("\"project\":{\"key\":").append(jsonString(project)).append("}")
            append(",\"summary\":").append(jsonString(summary))
            // Description is optional and, unlike summary, may be blank; adfDoc cuts it to
            // MAX_TEXT_CHARS before encoding.
            input["description"]?.let { append(",\"description\":").append(adfDoc(it)) }
            append(",\"issuetype\":{\"name\":").append(jsonString(issueType)).append("}")
        }
        val body = """{"fields":{$fields}}"""
        // isWrite = true matters here: the issue may already exist when the call times out, so a
        // blind retry could produce a second issue.
        val resp = call(context, target, "POST", "issue", body) ?: return timeout(isWrite = true)
        if (!resp.isOk) return mapError(resp)
        val root = parseObject(resp.body) ?: return malformed()
        val key = str(root, "key")
        context.evidence.recordProviderEntityRef("jira:$key")
        context.evidence.recordSummary("jira issue created $key")
        val item = mapOf("id" to str(root, "id"), "key" to key, "self" to "").filterValues { it.isNotEmpty() }
        return ok(context, listOf(item), null)
    }

    // ── issues.update (WRITE) ────────────────────────────────────────────

    private suspend fun updateIssue(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val key = input["issueKey"]
        if (key == null || !ISSUE_KEY.matches(key)) {
            return fail(CapabilityError.INVALID_INPUT, "issueKey required (e.g. ENG-123)")
        }
        // Each field that is present is written with a trailing comma, which is trimmed before
        // wrapping. Summary must be non-blank, while description may be empty.
        val fields = buildString {
            input["summary"]?.takeIf { it.isNotBlank() }?.let {
                append("\"summary\":").append(jsonString(it)).append(",")
            }
            input["description"]?.let {
                append("\"description\":").append(adfDoc(it)).append(",")
            }
        }
        // An empty fragment means neither a non-blank summary nor a description was supplied, so
        // no PUT is sent.
        if (fields.isEmpty()) return fail(CapabilityError.INVALID_INPUT, "no updatable fields supplied (summary/description)")
        // Example: only summary=Fix gives {"fields":{"summary":"Fix"}} once the trailing comma is
        // removed.
        val body = """{"fields":{${fields.trimEnd(',')}}}"""
        val resp = call(context, target, "PUT", "issue/$key", body) ?: return timeout(isWrite = true)
        // 204 No Content is accepted explicitly, and the reply body is never parsed, so an empty
        // body succeeds.
        if (resp.status != 204 && !resp.isOk) return mapError(resp)
        context.evidence.recordProviderEntityRef("jira:$key")
        context.evidence.recordSummary("jira issue updated $key")
        return ok(context, listOf(mapOf("key" to key, "updated" to "true")), null)
    }

    // ── comments.read ────────────────────────────────────────────────────

    private suspend fun listComments(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val key = input["issueKey"]
        if (key == null || !ISSUE_KEY.matches(key)) {
            return fail(CapabilityError.INVALID_INPUT, "issueKey required (e.g. ENG-123)")
        }
        val limit = clampLimit(input["limit"]?.toIntOrNull(), default = 50)
        // Only one request is made and no cursor is returned, so the caller sees at most limit
        // comments.
        val path = "issue/$key/comment?maxResults=$limit"
        val resp = call(context, target, "GET", path, null) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp)
        val root = parseObject(resp.body) ?: return malformed()
        val comments = root["comments"] as? JsonArray ?: return malformed()
        // Author comes from the nested author object's displayName, and body is flattened from ADF
        // by adfText; fields that come out empty are dropped.
        val items = comments.mapNotNull { el ->
            val c = el as? JsonObject ?: return@mapNotNull null
            mapOf(
                "id" to str(c, "id"),
                "author" to str(c["author"] as? JsonObject, "displayName"),
                "body" to adfText(c["body"] as? JsonObject),
                "created" to str(c, "created"),
            ).filterValues { it.isNotEmpty() }
        }
        context.evidence.recordSummary("jira comments read $key count=${items.size}")
        return ok(context, items, null)
    }

    // ── comments.create (WRITE) ──────────────────────────────────────────

    private suspend fun addComment(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val key = input["issueKey"]
        if (key == null || !ISSUE_KEY.matches(key)) {
            return fail(CapabilityError.INVALID_INPUT, "issueKey required (e.g. ENG-123)")
        }
        // The comment body must be non-blank. It is wrapped in a one-paragraph ADF document, cut
        // to MAX_TEXT_CHARS.
        val text = input["body"]?.takeIf { it.isNotBlank() }
            ?: return fail(CapabilityError.INVALID_INPUT, "comment body required")
        val body = """{"body":${adfDoc(text)}}"""
        val resp = call(context, target, "POST", "issue/$key/comment", body) ?: return timeout(isWrite = true)
        if (!resp.isOk) return mapError(resp)
        // Only the id is read from the reply, but the reply must still be a JSON object or the
        // call reports malformed().
        val root = parseObject(resp.body) ?: return malformed()
        context.evidence.recordProviderEntityRef("jira:$key")
        context.evidence.recordSummary("jira comment created on $key")
        return ok(context, listOf(mapOf("id" to str(root, "id"), "issueKey" to key)), null)
    }

    // ── statuses.read ────────────────────────────────────────────────────

    private suspend fun listStatuses(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val project = input["project"]?.takeIf { PROJECT_KEY.matches(it) }
            ?: return fail(CapabilityError.INVALID_INPUT, "project key required")
        // The project key is shape-checked above before it is placed in this path.
        val resp = call(context, target, "GET", "project/$project/statuses", null) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp)
        // This endpoint replies with a top-level array of issue types, so parseArray is used
        // instead of parseObject.
        val arr = parseArray(resp.body) ?: return malformed()
        val items = mutableListOf<Map<String, String>>()
        // Output is flattened to one item per issue-type and status pair, so a status shared by
        // several issue types appears once for each. Issue types without a statuses array are
        // skipped.
        for (el in arr) {
            val issueType = el as? JsonObject ?: continue
            val typeName = str(issueType, "name")
            for (st in issueType["statuses"] as? JsonArray ?: continue) {
                val s = st as? JsonObject ?: continue
                items.add(
                    mapOf(
                        "id" to str(s, "id"),
                        "name" to str(s, "name"),
                        "issueType" to typeName,
                        "category" to str(s["statusCategory"] as? JsonObject, "name"),
                    ).filterValues { it.isNotEmpty() },
                )
            }
        }
        context.evidence.recordSummary("jira statuses read $project count=${items.size}")
        return ok(context, items, null)
    }

    // ── transitions.read / transitions.execute ───────────────────────────

    private suspend fun listTransitions(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val key = input["issueKey"]
        if (key == null || !ISSUE_KEY.matches(key)) {
            return fail(CapabilityError.INVALID_INPUT, "issueKey required (e.g. ENG-123)")
        }
        val resp = call(context, target, "GET", "issue/$key/transitions", null) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp)
        val root = parseObject(resp.body) ?: return malformed()
        val transitions = root["transitions"] as? JsonArray ?: return malformed()
        // Each item keeps the transition id, name and target status name; the id is what
        // transitions.execute takes as transitionId.
        val items = transitions.mapNotNull { el ->
            val t = el as? JsonObject ?: return@mapNotNull null
            mapOf(
                "id" to str(t, "id"),
                "name" to str(t, "name"),
                "toStatus" to str(t["to"] as? JsonObject, "name"),
            ).filterValues { it.isNotEmpty() }
        }
        context.evidence.recordSummary("jira transitions read $key count=${items.size}")
        return ok(context, items, null)
    }

    private suspend fun executeTransition(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val key = input["issueKey"]
        if (key == null || !ISSUE_KEY.matches(key)) {
            return fail(CapabilityError.INVALID_INPUT, "issueKey required (e.g. ENG-123)")
        }
        // transitionId must be non-empty and all digits, which lets it be placed in the JSON body
        // below without escaping.
        val transitionId = input["transitionId"]?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: return fail(CapabilityError.INVALID_INPUT, "numeric transitionId required (from jira.transitions.read)")
        val body = """{"transition":{"id":"$transitionId"}}"""
        val resp = call(context, target, "POST", "issue/$key/transitions", body) ?: return timeout(isWrite = true)
        // A transition can succeed with 204 No Content, so 204 is accepted and the body is not
        // parsed.
        if (resp.status != 204 && !resp.isOk) return mapError(resp)
        context.evidence.recordProviderEntityRef("jira:$key")
        context.evidence.recordSummary("jira transition $transitionId executed on $key")
        return ok(context, listOf(mapOf("key" to key, "transitionId" to transitionId, "executed" to "true")), null)
    }

    // ── users.read ───────────────────────────────────────────────────────

    private suspend fun searchUsers(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // The query must be non-blank and at most 100 characters; a missing or longer value fails
        // before any request.
        val query = input["query"]?.takeIf { it.isNotBlank() && it.length <= 100 }
            ?: return fail(CapabilityError.INVALID_INPUT, "query required")
        val limit = clampLimit(input["limit"]?.toIntOrNull(), default = 20)
        // URLEncoder applies form encoding, so a space becomes + and reserved characters are
        // percent-encoded before they enter the query string.
        val encoded = URLEncoder.encode(query, Charsets.UTF_8)
        val path = "user/search?query=$encoded&maxResults=$limit"
        val resp = call(context, target, "GET", path, null) ?: return timeout(isWrite = false)
        if (!resp.isOk) return mapError(resp)
        val arr = parseArray(resp.body) ?: return malformed()
        // active is a JSON boolean; str reads its primitive content, so it arrives as the text
        // true or false.
        val items = arr.mapNotNull { el ->
            val u = el as? JsonObject ?: return@mapNotNull null
            mapOf(
                "accountId" to str(u, "accountId"),
                "displayName" to str(u, "displayName"),
                "active" to str(u, "active"),
            ).filterValues { it.isNotEmpty() }
        }
        context.evidence.recordSummary("jira users read count=${items.size}")
        return ok(context, items, null)
    }

    // ── mapping ──────────────────────────────────────────────────────────

    private fun mapIssue(o: JsonObject): Map<String, String> {
        // fields may be absent. The nested lookups then yield empty strings that filterValues
        // removes, so an object with only id and key maps to just those two entries.
        val fields = o["fields"] as? JsonObject
        return mapOf(
            "id" to str(o, "id"),
            "key" to str(o, "key"),
            "summary" to str(fields, "summary"),
            "description" to adfText(fields?.get("description") as? JsonObject),
            "status" to str(fields?.get("status") as? JsonObject, "name"),
            "issueType" to str(fields?.get("issuetype") as? JsonObject, "name"),
            "project" to str(fields?.get("project") as? JsonObject, "key"),
            "assignee" to str(fields?.get("assignee") as? JsonObject, "displayName"),
            "created" to str(fields, "created"),
            "updated" to str(fields, "updated"),
        ).filterValues { it.isNotEmpty() }
    }

    /** Recursively flatten an ADF rich-text doc to readable text, bounded. */
    private fun adfText(doc: JsonObject?): String {
        if (doc == null) return ""
        val sb = StringBuilder()
        // Depth-first walk: a node's own text is appended before its children, and a newline
        // follows each paragraph after its children. Example: two paragraphs a and b give a,
        // newline, b, newline, which is trimmed to a, newline, b.
        fun walk(node: JsonObject) {
            node["text"]?.jsonPrimitive?.contentOrNull?.let(sb::append)
            for (child in node["content"] as? JsonArray ?: JsonArray(emptyList())) {
                (child as? JsonObject)?.let(::walk)
            }
            if (node["type"]?.jsonPrimitive?.contentOrNull == "paragraph") sb.append('\n')
        }
        walk(doc)
        val text = sb.toString().trim()
        // Truncation happens after trimming; text longer than MAX_TEXT_CHARS is cut to that length
        // and an ellipsis is appended.
        return if (text.length > MAX_TEXT_CHARS) text.take(MAX_TEXT_CHARS) + "…" else text
    }

    /** Wrap plain text in a minimal ADF doc (the REST v3 comment/description body shape). */
    private fun adfDoc(text: String): String =
        """{"type":"doc","version":1,"content":[{"type":"paragraph","content":[{"type":"text","text":${jsonString(text.take(MAX_TEXT_CHARS))}}]}]}"""

    // ── transport + helpers ──────────────────────────────────────────────

    private suspend fun call(
        context: ConnectorExecutionContext,
        target: ApiTarget,
        method: String,
        path: String,
        body: String?,
    ): SafeHttpResponse? {
        // Every request carries the same four headers: the base header with TRUSTED_BASE_KEY,
        // Accept, Content-Type (sent even on a GET with a null body) and Authorization.
        // trustedBaseOverrideUrl is non-null only for API-key targets.
        val req =
            SafeHttpRequest(
                method = method,
                relativePath = "${target.pathPrefix}/$path",
                headers =
                    mapOf(
                        "x-colter-trusted-base" to TRUSTED_BASE_KEY,
                        "Accept" to "application/json",
                        "Content-Type" to "application/json",
                        "Authorization" to target.authHeader,
                    ),
                body = body,
                trustedBaseOverrideUrl = target.overrideBaseUrl,
            )
        // Only timedOut is inspected here; any other response, including error statuses, goes back
        // to the handler for isOk and mapError.
        val resp = context.http.execute(req)
        // Null is the timeout signal for every handler, which turns it into timeout(isWrite) using
        // that capability's read or write flag.
        return if (resp.timedOut) null else resp
    }

    /**
     * The provider cursor is encoded with the tenant, connection and capability of the current
     * call, and the same three values are passed to decode when the cursor comes back.
     */
    private fun bindCursor(
        context: ConnectorExecutionContext,
        providerCursor: String,
    ): String =
        PaginationCursor.encode(context.tenantId, context.connectionId, context.capabilityKey, providerCursor)

    private fun resolveStartAt(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): Int? {
        // A missing or blank cursor means the first page, at offset 0.
        val provedCursor = input["cursor"]?.takeIf { it.isNotBlank() } ?: return 0
        val decoded = PaginationCursor.decode(
            provedCursor, context.tenantId, context.connectionId, context.capabilityKey,
        ) ?: return null
        // Example: startAt:100 gives 100, while startAt:x or an unknown prefix gives null, which
        // the caller reports as an invalid cursor.
        return when {
            decoded.startsWith("startAt:") -> decoded.removePrefix("startAt:").toIntOrNull()
            decoded.startsWith("token:") -> 0
            else -> null
        }
    }

    /**
     * Handlers call this only after the success check fails. Any status not listed, including
     * other 4xx codes, becomes INTERNAL_ERROR.
     */
    private fun mapError(resp: SafeHttpResponse): ConnectorOperationResult =
        when (resp.status) {
            400 -> fail(CapabilityError.INVALID_INPUT, "jira rejected the request")
            401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "jira credential rejected")
            403 -> fail(CapabilityError.PROVIDER_FORBIDDEN, "jira denied permission for this operation")
            404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "jira resource not found")
            409 -> fail(CapabilityError.PROVIDER_CONFLICT, "jira reports a conflict")
            // Retry-After is matched without regard to case and read as whole seconds: 7 gives
            // 7000 ms. A missing or non-numeric value, such as an HTTP-date, falls back to 5000
            // ms.
            429 ->
                ConnectorOperationResult(
                    status = app.shared.domain.OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_RATE_LIMITED,
                    errorMessage = "jira rate limit",
                    retryAfterMillis =
                        resp.headers.entries
                            .firstOrNull { it.key.equals("retry-after", ignoreCase = true) }
                            ?.value
                            ?.toLongOrNull()
                            ?.times(1000)
                            ?: 5_000,
                )
            // Only these four server errors count as provider unavailability; others, such as 501,
            // fall through to INTERNAL_ERROR.
            500, 502, 503, 504 -> fail(CapabilityError.PROVIDER_UNAVAILABLE, "jira unavailable (HTTP ${resp.status})")
            else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected jira status ${resp.status}")
        }

    /**
     * A read fails with PROVIDER_TIMEOUT. A write sets OUTCOME_UNKNOWN as both status and error,
     * so it is not reported as a plain failure.
     */
    private fun timeout(isWrite: Boolean): ConnectorOperationResult =
        if (isWrite) {
            ConnectorOperationResult(
                status = app.shared.domain.OperationStatus.OUTCOME_UNKNOWN,
                error = CapabilityError.OUTCOME_UNKNOWN,
                errorMessage = "jira write timed out; outcome unknown",
            )
        } else {
            fail(CapabilityError.PROVIDER_TIMEOUT, "jira request timed out")
        }

    private fun malformed(): ConnectorOperationResult =
        fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "jira returned a malformed response")

    /**
     * Each success records one OPERATION unit, both on context.usage and in the result. hasMore is
     * true exactly when a next cursor was issued.
     */
    private fun ok(
        context: ConnectorExecutionContext,
        items: List<Map<String, String>>,
        nextCursor: String?,
    ): ConnectorOperationResult {
        context.usage.record("OPERATION", 1)
        return ConnectorOperationResult(
            status = app.shared.domain.OperationStatus.SUCCEEDED,
            data = ResultPage(items = items, nextCursor = nextCursor, hasMore = nextCursor != null),
            usageUnits = 1,
            usageUnitType = "OPERATION",
        )
    }

    /**
     * A failure carries no data and records no usage.
     */
    private fun fail(error: CapabilityError, message: String): ConnectorOperationResult =
        ConnectorOperationResult(
            status = app.shared.domain.OperationStatus.FAILED,
            error = error,
            errorMessage = message,
        )

    private fun invalidCursor(): ConnectorOperationResult =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    /**
     * Example with default 50: null gives 50, 250 gives 100, and 0 or -5 give 1.
     */
    private fun clampLimit(
        raw: Int?,
        default: Int,
    ): Int = (raw ?: default).coerceIn(1, 100)

    /**
     * A parse exception or a root that is not an object gives null, which handlers turn into
     * malformed().
     */
    private fun parseObject(body: String): JsonObject? =
        runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject

    private fun parseArray(body: String): JsonArray? =
        runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonArray

    /**
     * A null obj, a missing key or a JSON null all give an empty string, which the later
     * filterValues calls drop.
     */
    private fun str(
        obj: JsonObject?,
        key: String,
    ): String =
        obj?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()

    /** Escape a value interpolated inside a JQL string literal. */
    private fun escapeJql(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Escapes backslash, quote, newline, carriage return and tab, then wraps the value in quotes;
     * the hand-built request bodies use it for caller text.
     */
    private fun jsonString(value: String): String =
        buildString {
            append('"')
            for (c in value) {
                when (c) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(c)
                }
            }
            append('"')
        }

    companion object {
        const val MODULE_KEY = "jira"
        const val TRUSTED_BASE_KEY = "jira"
        /**
         * One cap shared by text sent out (adfDoc) and text read back (adfText).
         */
        private const val MAX_TEXT_CHARS = 8000

        // Shapes that caller-supplied identifiers must match before they reach a JQL clause or a
        // URL path.
        private val ISSUE_KEY = Regex("^[A-Z][A-Z0-9]+-[0-9]+$")
        /**
         * 1 to 10 characters, starting with an uppercase letter; lowercase project keys are
         * rejected.
         */
        private val PROJECT_KEY = Regex("^[A-Z][A-Z0-9_]{0,9}$")
        private val CLOUD_ID = Regex("^[A-Za-z0-9-]{8,64}$")
        private val SITE_HOST = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.atlassian\\.net$")
        /**
         * Letters, digits, space, underscore, dot, comma and hyphen, 1 to 100 characters; used for
         * status and issue type names.
         */
        private val SAFE_TEXT = Regex("^[A-Za-z0-9 _.,-]{1,100}$")
        /**
         * 4 to 64 characters of letters, digits, colon, underscore and hyphen.
         */
        private val ACCOUNT_ID = Regex("^[A-Za-z0-9:_-]{4,64}$")
        private val DATE = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")

        const val CAP_PROJECTS_READ = "jira.projects.read"
        const val CAP_ISSUES_READ = "jira.issues.read"
        const val CAP_ISSUES_SEARCH = "jira.issues.search"
        const val CAP_ISSUES_CREATE = "jira.issues.create"
        const val CAP_ISSUES_UPDATE = "jira.issues.update"
        const val CAP_COMMENTS_READ = "jira.comments.read"
        const val CAP_COMMENTS_CREATE = "jira.comments.create"
        const val CAP_STATUSES_READ = "jira.statuses.read"
        const val CAP_TRANSITIONS_READ = "jira.transitions.read"
        const val CAP_TRANSITIONS_EXECUTE = "jira.transitions.execute"
        const val CAP_USERS_READ = "jira.users.read"

        /**
         * execute's gate: any key handled in the dispatch but missing here is rejected as
         * CAPABILITY_NOT_FOUND.
         */
        private val KNOWN_CAPABILITIES =
            setOf(
                CAP_PROJECTS_READ,
                CAP_ISSUES_READ,
                CAP_ISSUES_SEARCH,
                CAP_ISSUES_CREATE,
                CAP_ISSUES_UPDATE,
                CAP_COMMENTS_READ,
                CAP_COMMENTS_CREATE,
                CAP_STATUSES_READ,
                CAP_TRANSITIONS_READ,
                CAP_TRANSITIONS_EXECUTE,
                CAP_USERS_READ,
            )

        /** (capabilityKey, displayName, isWrite). */
        val CAPABILITIES: List<Triple<String, String, Boolean>> =
            listOf(
                Triple(CAP_PROJECTS_READ, "List projects", false),
                Triple(CAP_ISSUES_READ, "Read issue", false),
                Triple(CAP_ISSUES_SEARCH, "Search issues (typed safe search)", false),
                Triple(CAP_ISSUES_CREATE, "Create issue", true),
                Triple(CAP_ISSUES_UPDATE, "Update issue summary/description", true),
                Triple(CAP_COMMENTS_READ, "Read issue comments", false),
                Triple(CAP_COMMENTS_CREATE, "Add issue comment", true),
                Triple(CAP_STATUSES_READ, "Read project statuses", false),
                Triple(CAP_TRANSITIONS_READ, "Read available transitions", false),
                Triple(CAP_TRANSITIONS_EXECUTE, "Execute a transition", true),
                Triple(CAP_USERS_READ, "Search users", false),
            )
    }
}
