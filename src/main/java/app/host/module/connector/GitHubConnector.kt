/*
 * Runs GitHub REST operations for one connection and returns them as flat string records. execute
 * checks the capability key, resolves the credential and picks a bearer token, then hands off to
 * one handler per capability. Each handler checks its input, builds a relative GET, POST or PATCH
 * through request and sends it via context.http. It then turns a timeout or error status into a
 * failure result, parses the JSON into maps of strings, records evidence, and finishes through ok
 * or fail. List handlers page through resolvePage, which reads a signed cursor tied to tenant,
 * connection and capability, and through nextPageFromLink, which issues the next cursor. The only
 * shared state is the immutable Json parser, so calls do not depend on each other's order.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.ResultPage
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * GitHub connector: executes the GitHub capabilities through
 * [ConnectorExecutionContext.http] using Bearer auth against the
 * [TRUSTED_BASE_KEY] trusted base.
 */
class GitHubConnector : ModuleConnector {

    /**
     * Taken from the companion MODULE_KEY, so the host's lookup key and the constant stay in step.
     */
    override val moduleKey: String = MODULE_KEY

    /**
     * Used only through parseToJsonElement, so handlers read fields by key from the raw tree
     * rather than decoding into typed classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Checks run in a fixed order before any network call: capability key, then credential, then
     * token shape. Only after all three pass does the key select a handler.
     */
    override suspend fun execute(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Kept ahead of credential.resolve(), so an unsupported key fails with
        // CAPABILITY_NOT_FOUND without touching the credential at all.
        if (context.capabilityKey !in KNOWN_CAPABILITIES) {
            return fail(
                CapabilityError.CAPABILITY_NOT_FOUND,
                "unsupported capability ${context.capabilityKey}",
            )
        }
        // A credential that cannot be resolved is reported as expired auth rather than an internal
        // error.
        val credential = context.credential.resolve()
            ?: return fail(
                CapabilityError.PROVIDER_AUTH_EXPIRED,
                "credential unavailable for github connection",
            )
        // The order is accessToken, then bearerToken, then apiKey. The first non-null value wins
        // even if it is blank; a blank token is caught by the shape check below.
        val bearer = credential.accessToken ?: credential.bearerToken ?: credential.apiKey
            ?: return fail(
                CapabilityError.PROVIDER_AUTH_EXPIRED,
                "github credential has no usable token",
            )
        // The token is placed unescaped into the Authorization header by request. Whitespace or
        // control characters such as CR or LF could not form a single valid header value, so such
        // tokens are refused here.
        if (bearer.isBlank() || bearer.any { it.isWhitespace() || it.isISOControl() }) {
            return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "invalid github credential shape")
        }

        // Every key in KNOWN_CAPABILITIES has a branch. The else branch exists because a when used
        // as an expression over String must be exhaustive.
        return when (context.capabilityKey) {
            CAP_REPOSITORIES_READ -> listRepositories(context, bearer, input)
            CAP_REPOSITORY_READ -> getRepository(context, bearer, input)
            CAP_ISSUES_READ -> listIssues(context, bearer, input)
            CAP_ISSUES_CREATE -> createIssue(context, bearer, input)
            CAP_ISSUES_UPDATE -> updateIssue(context, bearer, input)
            CAP_PRS_READ -> listPullRequests(context, bearer, input)
            CAP_PRS_CREATE -> createPullRequest(context, bearer, input)
            CAP_PRS_COMMENT -> commentOnPullRequest(context, bearer, input)
            CAP_BRANCHES_READ -> listBranches(context, bearer, input)
            CAP_COMMITS_READ -> listCommits(context, bearer, input)
            CAP_ACTIONS_READ -> listWorkflowRuns(context, bearer, input)
            CAP_CODE_READ -> readContents(context, bearer, input)
            CAP_CI_CONFIGURATION_READ -> readCiConfiguration(context, bearer, input)
            else -> fail(
                CapabilityError.CAPABILITY_NOT_FOUND,
                "unsupported capability ${context.capabilityKey}",
            )
        }
    }

    // --- github.repositories.read ---

    private suspend fun listRepositories(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // resolvePage returns null only when a supplied cursor fails to decode or has no numeric
        // page, and that is reported as invalid input.
        val (requestedPage, limit) = resolvePage(context, input)
            ?: return invalidCursor()
        // Unknown values fall back to "all" instead of failing; for example, "internal" becomes
        // "all".
        val visibility = input["visibility"]?.takeIf { it in setOf("all", "public", "private") } ?: "all"
        // per_page and page come straight from resolvePage, so a requested limit of 500 goes out
        // as per_page=100.
        val path = "user/repos?per_page=$limit&page=$requestedPage&visibility=$visibility&sort=updated"
        // The local execute returns null only on timeout; for reads that becomes PROVIDER_TIMEOUT.
        val resp = execute(context, get(path, bearer)) ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        // A body that is not a JSON array is malformed. Array elements that are not objects are
        // silently dropped by mapNotNull.
        val arr = parseArray(resp.body) ?: return malformed()
        val records = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // str turns every field into text, so booleans and numbers arrive as "true" or "42".
            // filterValues removes fields that were missing or JSON null, because str yields ""
            // for those.
            mapOf(
                "id" to o.str("id"),
                "name" to o.str("name"),
                "fullName" to o.str("full_name"),
                "private" to o.str("private"),
                "description" to o.str("description"),
                "defaultBranch" to o.str("default_branch"),
                "language" to o.str("language"),
                "updatedAt" to o.str("updated_at"),
                "openIssuesCount" to o.str("open_issues_count"),
            ).filterValues { it.isNotEmpty() }
        }
        // The count is taken after dropping non-object elements, so it reflects the records
        // actually returned.
        context.evidence.recordSummary("github repositories read count=${records.size}")
        // A next cursor is attached only when GitHub's Link header advertises another page.
        return ok(context, records, nextPageFromLink(context, resp, requestedPage, limit, records.size))
    }

    // --- github.repository.read ---

    private suspend fun getRepository(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // repoCoords rejects an owner or repo that fails the OWNER or REPO pattern. This is also
        // what makes both values fit to splice into the URL path without encoding.
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        val resp = execute(context, get("repos/$owner/$repo", bearer))
            ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        val o = parseObject(resp.body) ?: return malformed()
        // The entity ref format is "github:owner/repo"; issue-level operations append "#number".
        context.evidence.recordProviderEntityRef("github:$owner/$repo")
        context.evidence.recordSummary("github repository read $owner/$repo")
        val record = mapOf(
            "id" to o.str("id"),
            "name" to o.str("name"),
            "fullName" to o.str("full_name"),
            "private" to o.str("private"),
            "description" to o.str("description"),
            "defaultBranch" to o.str("default_branch"),
            "language" to o.str("language"),
            "visibility" to o.str("visibility"),
            "archived" to o.str("archived"),
            "openIssuesCount" to o.str("open_issues_count"),
            "stars" to o.str("stargazers_count"),
            "forks" to o.str("forks_count"),
            "updatedAt" to o.str("updated_at"),
        ).filterValues { it.isNotEmpty() }
        // Always a single record and never paginated.
        return ok(context, listOf(record), nextCursor = null)
    }

    // --- github.issues.read ---

    private suspend fun listIssues(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Same owner/repo check as the other repository-scoped handlers.
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        val (requestedPage, limit) = resolvePage(context, input)
            ?: return invalidCursor()
        // Defaults to "open"; unrecognised states fall back silently rather than failing.
        val state = input["state"]?.takeIf { it in setOf("open", "closed", "all") } ?: "open"
        val path = "repos/$owner/$repo/issues?per_page=$limit&page=$requestedPage&state=$state"
        val resp = execute(context, get(path, bearer)) ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        val arr = parseArray(resp.body) ?: return malformed()
        // Pull requests are removed after GitHub has already applied per_page. A page can
        // therefore hold fewer than limit records and still have a next page.
        val records = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // GitHub returns PRs in the issues endpoint; exclude them for issues-only semantics.
            if (o["pull_request"] != null) return@mapNotNull null
            // The body is cut by truncateBody. Label objects are reduced to their names and
            // comma-joined, so [{"name":"bug"},{"name":"ui"}] becomes "bug,ui".
            mapOf(
                "id" to o.str("id"),
                "number" to o.str("number"),
                "title" to o.str("title"),
                "state" to o.str("state"),
                "body" to o.str("body").truncateBody(),
                "author" to (o["user"] as? JsonObject).str("login"),
                "labels" to ((o["labels"] as? JsonArray)?.map { (it as? JsonObject).str("name") } ?: emptyList())
                    .joinToString(","),
                "comments" to o.str("comments"),
                "createdAt" to o.str("created_at"),
                "updatedAt" to o.str("updated_at"),
            ).filterValues { it.isNotEmpty() }
        }
        // The ref is repository level because many issues are read at once.
        context.evidence.recordProviderEntityRef("github:$owner/$repo")
        context.evidence.recordSummary("github issues read $owner/$repo count=${records.size}")
        return ok(context, records, nextPageFromLink(context, resp, requestedPage, limit, records.size))
    }

    // --- github.issues.create (write) ---

    private suspend fun createIssue(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        // The title must be non-blank; the body is optional.
        val title = input["title"]?.takeIf { it.isNotBlank() }
            ?: return fail(CapabilityError.INVALID_INPUT, "title required")
        // Produces {"title":"Crash","body":"..."}, or just {"title":"Crash"} when no body is
        // given.
        val body = buildJsonObject(
            "title" to title,
            "body" to input["body"],  // null-safe: buildJsonObject omits null values
        )
        // A timeout on this POST yields OUTCOME_UNKNOWN, because the issue may already have been
        // created.
        val resp = execute(
            context,
            post("repos/$owner/$repo/issues", body, bearer),
        ) ?: return timeout(context, isWrite = true)
        if (!resp.isOk) return mapError(resp, isWrite = true)
        val o = parseObject(resp.body) ?: return malformed()
        // The number comes from GitHub's response. If it is absent, str gives "" and the ref ends
        // in a bare "#".
        val number = o.str("number")
        context.evidence.recordProviderEntityRef("github:$owner/$repo#$number")
        context.evidence.recordSummary("github issue created $owner/$repo#$number")
        val record = mapOf(
            "id" to o.str("id"),
            "number" to number,
            "title" to o.str("title"),
            "state" to o.str("state"),
            "url" to o.str("html_url"),
        ).filterValues { it.isNotEmpty() }
        return ok(context, listOf(record), nextCursor = null)
    }

    // --- github.issues.update ---

    private suspend fun updateIssue(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        // The number must parse as an Int; "12a" or a missing value fails.
        val number = input["number"]?.toIntOrNull()
            ?: return fail(CapabilityError.INVALID_INPUT, "issue number required")
        // Only "open" or "closed" are kept. Any other value is treated as absent, not rejected.
        val state = input["state"]?.takeIf { it in setOf("open", "closed") }
        // Only supplied fields are sent, so the PATCH leaves unmentioned issue fields as they are.
        val body = buildJsonObject(
            "title" to input["title"],
            "body" to input["body"],
            "state" to state,
        )
        // buildJsonObject returns exactly "{}" when all three values are null. For example, input
        // whose only field is state="reopen" lands here, because the invalid state was turned into
        // null above.
        if (body == "{}") {
            return fail(CapabilityError.INVALID_INPUT, "no updatable fields supplied (title/body/state)")
        }
        // No PATCH helper exists, so request is called directly with the method name.
        val resp = execute(
            context,
            request("PATCH", "repos/$owner/$repo/issues/$number", body, bearer),
        ) ?: return timeout(context, isWrite = true)
        if (!resp.isOk) return mapError(resp, isWrite = true)
        val o = parseObject(resp.body) ?: return malformed()
        // Uses the number from the input rather than the one in the response.
        context.evidence.recordProviderEntityRef("github:$owner/$repo#$number")
        context.evidence.recordSummary("github issue updated $owner/$repo#$number")
        val record = mapOf(
            "number" to o.str("number"),
            "title" to o.str("title"),
            "state" to o.str("state"),
            "updatedAt" to o.str("updated_at"),
        ).filterValues { it.isNotEmpty() }
        return ok(context, listOf(record), nextCursor = null)
    }

    // --- github.pull_requests.read ---

    private suspend fun listPullRequests(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        val (requestedPage, limit) = resolvePage(context, input)
            ?: return invalidCursor()
        // Same silent fallback to "open" as listIssues.
        val state = input["state"]?.takeIf { it in setOf("open", "closed", "all") } ?: "open"
        val head = input["head"]
        // Unlike listCommits, an invalid head here fails the call instead of being ignored.
        if (head != null && !BRANCH_NAME.matches(head)) {
            return fail(CapabilityError.INVALID_INPUT, "invalid head branch")
        }
        // GitHub's head filter takes the owner:branch form; owner "octo" with head "fix/x" gives
        // "&head=octo:fix/x".
        val headFilter = head
            ?.let { "&head=$owner:$it" }
            .orEmpty()
        val resp = execute(
            context,
            get("repos/$owner/$repo/pulls?per_page=$limit&page=$requestedPage&state=$state$headFilter", bearer),
        ) ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        val array = parseArray(resp.body) ?: return malformed()
        // A single non-object element rejects the whole page, so the mapNotNull below never
        // actually drops anything.
        if (array.any { it !is JsonObject }) return malformed()
        val records = array.mapNotNull { el ->
            val pull = el as? JsonObject ?: return@mapNotNull null
            // nestedContent returns null when head or base is missing, so this map's values are
            // nullable. The filter removes nulls and empties first, which is what makes the !!
            // safe.
            mapOf(
                "id" to pull.str("id"),
                "number" to pull.str("number"),
                "title" to pull.str("title"),
                "state" to pull.str("state"),
                "draft" to pull.str("draft"),
                "author" to (pull["user"] as? JsonObject).str("login"),
                "headBranch" to pull.nestedContent("head", "ref"),
                "baseBranch" to pull.nestedContent("base", "ref"),
                "headSha" to (pull["head"] as? JsonObject).str("sha"),
                "baseSha" to (pull["base"] as? JsonObject).str("sha"),
                "url" to pull.str("html_url"),
                "mergedAt" to pull.str("merged_at"),
                "mergeSha" to pull.str("merge_commit_sha"),
                "mergeable" to pull.str("mergeable"),
                "createdAt" to pull.str("created_at"),
                "updatedAt" to pull.str("updated_at"),
            ).filterValues { !it.isNullOrEmpty() }.mapValues { it.value!! }
        }
        // Evidence is recorded only after the page has parsed fully.
        context.evidence.recordProviderEntityRef("github:$owner/$repo")
        context.evidence.recordSummary("github pull requests read $owner/$repo count=${records.size}")
        return ok(context, records, nextPageFromLink(context, resp, requestedPage, limit, records.size))
    }

    // --- github.pull_requests.create (write; outcome unknown on timeout) ---

    private suspend fun createPullRequest(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        // The title must be non-blank.
        val title = input["title"]?.takeIf { it.isNotBlank() }
            ?: return fail(CapabilityError.INVALID_INPUT, "title required")
        // Head and base are both required and must match BRANCH_NAME, because they go into the
        // JSON body.
        val head = input["head"]?.takeIf { BRANCH_NAME.matches(it) }
            ?: return fail(CapabilityError.INVALID_INPUT, "head branch required (safe characters only)")
        val base = input["base"]?.takeIf { BRANCH_NAME.matches(it) }
            ?: return fail(CapabilityError.INVALID_INPUT, "base branch required (safe characters only)")
        // Only the literal "true" or "false" is accepted; "yes" or "TRUE" fails, and an absent
        // value simply omits the field.
        val draft = input["draft"]?.takeIf { it in setOf("true", "false") }
        if (input["draft"] != null && draft == null) {
            return fail(CapabilityError.INVALID_INPUT, "draft must be true or false")
        }
        // draft is spliced in as a raw JSON boolean, not a string, by dropping the closing brace.
        // {"title":"T","head":"h","base":"b"} becomes
        // {"title":"T","head":"h","base":"b","draft":true}. This depends on the object never being
        // "{}", which holds because title, head and base are required.
        val body = buildJsonObject(
            "title" to title,
            "head" to head,
            "base" to base,
            "body" to input["body"],
        ).let { json -> if (draft == null) json else json.dropLast(1) + ",\"draft\":$draft}" }
        // A timeout gives OUTCOME_UNKNOWN, since the pull request may exist on GitHub already.
        val resp = execute(context, post("repos/$owner/$repo/pulls", body, bearer))
            ?: return timeout(context, isWrite = true)
        if (!resp.isOk) return mapError(resp, isWrite = true)
        val o = parseObject(resp.body) ?: return malformed()
        // The created number feeds the evidence ref and the record.
        val number = o.str("number")
        context.evidence.recordProviderEntityRef("github:$owner/$repo#$number")
        context.evidence.recordSummary("github pull request created $owner/$repo#$number")
        // head and base are nested objects in the response, so ref and sha are read one level
        // down.
        val record = mapOf(
            "id" to o.str("id"),
            "number" to number,
            "title" to o.str("title"),
            "state" to o.str("state"),
            "draft" to o.str("draft"),
            "headBranch" to (o["head"] as? JsonObject).str("ref"),
            "baseBranch" to (o["base"] as? JsonObject).str("ref"),
            "headSha" to (o["head"] as? JsonObject).str("sha"),
            "baseSha" to (o["base"] as? JsonObject).str("sha"),
            "url" to o.str("html_url"),
        ).filterValues { it.isNotEmpty() }
        return ok(context, listOf(record), nextCursor = null)
    }

    // --- github.pull_requests.comment (write; outcome unknown on timeout) ---

    private suspend fun commentOnPullRequest(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        // The number must parse as an Int.
        val number = input["number"]?.toIntOrNull()
            ?: return fail(CapabilityError.INVALID_INPUT, "pull request number required")
        // An empty or blank comment is refused before any request is made.
        val body = input["body"]?.takeIf { it.isNotBlank() }
            ?: return fail(CapabilityError.INVALID_INPUT, "comment body required")
        // GitHub treats each pull request as an issue for conversation comments, so the issues
        // comments endpoint is used with the pull request number.
        val path = "repos/$owner/$repo/issues/$number/comments"
        // The body is wrapped as {"body":"..."} with JSON escaping from jsonString.
        val resp = execute(context, post(path, buildJsonObject("body" to body), bearer))
            ?: return timeout(context, isWrite = true)
        if (!resp.isOk) return mapError(resp, isWrite = true)
        val o = parseObject(resp.body) ?: return malformed()
        context.evidence.recordProviderEntityRef("github:$owner/$repo#$number")
        context.evidence.recordSummary("github pull request comment created $owner/$repo#$number")
        val record = mapOf(
            "id" to o.str("id"),
            "url" to o.str("html_url"),
            "createdAt" to o.str("created_at"),
        ).filterValues { it.isNotEmpty() }
        return ok(context, listOf(record), nextCursor = null)
    }

    // --- github.branches.read ---

    private suspend fun listBranches(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        val (requestedPage, limit) = resolvePage(context, input)
            ?: return invalidCursor()
        // Branches have no state filter, only paging.
        val resp = execute(
            context,
            get("repos/$owner/$repo/branches?per_page=$limit&page=$requestedPage", bearer),
        ) ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        val arr = parseArray(resp.body) ?: return malformed()
        // "protected" arrives as the text "true" or "false" through str.
        val records = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            mapOf(
                "name" to o.str("name"),
                "protected" to o.str("protected"),
            ).filterValues { it.isNotEmpty() }
        }
        context.evidence.recordSummary("github branches read $owner/$repo count=${records.size}")
        return ok(context, records, nextPageFromLink(context, resp, requestedPage, limit, records.size))
    }

    // --- github.commits.read ---

    private suspend fun listCommits(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        val (requestedPage, limit) = resolvePage(context, input)
            ?: return invalidCursor()
        // A branch that fails BRANCH_NAME is dropped silently, so the listing is sent without a
        // sha filter instead of failing.
        val branch = input["branch"]?.takeIf { BRANCH_NAME.matches(it) }
        // Yields, for example, "repos/o/r/commits?per_page=30&page=1&sha=main".
        val path = buildString {
            append("repos/$owner/$repo/commits?per_page=$limit&page=$requestedPage")
            if (branch != null) append("&sha=$branch")
        }
        val resp = execute(context, get(path, bearer)) ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        val arr = parseArray(resp.body) ?: return malformed()
        val records = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val commit = o["commit"] as? JsonObject
            // Only the first line of the message is kept, so "Fix bug\n\nDetails" becomes "Fix
            // bug". Author name and date come from the git commit's author, not the GitHub user
            // object.
            mapOf(
                "sha" to o.str("sha"),
                "message" to commit.str("message").lineSequence().firstOrNull(),
                "author" to (commit?.get("author") as? JsonObject).str("name"),
                "date" to (commit?.get("author") as? JsonObject).str("date"),
            ).filterValues { !it.isNullOrEmpty() }.mapValues { it.value!! }
        }
        context.evidence.recordSummary("github commits read $owner/$repo count=${records.size}")
        return ok(context, records, nextPageFromLink(context, resp, requestedPage, limit, records.size))
    }

    // --- github.actions.read (CI/CD workflow-run evidence) ---

    private suspend fun listWorkflowRuns(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        val (requestedPage, limit) = resolvePage(context, input)
            ?: return invalidCursor()
        val branch = input["branch"]
        val headSha = input["headSha"]
        // && binds tighter than ||, so the call fails when a supplied branch is bad or a supplied
        // headSha is not 40 lowercase hex. Absent filters pass, and an uppercase SHA fails.
        if (branch != null && !BRANCH_NAME.matches(branch) ||
            headSha != null && !Regex("[0-9a-f]{40}").matches(headSha)
        ) {
            return fail(CapabilityError.INVALID_INPUT, "invalid CI source identity")
        }
        // Produces "&branch=main&head_sha=…", only one of the two, or "" when neither is given.
        val filters = buildString {
            branch?.let { append("&branch=").append(it) }
            headSha?.let { append("&head_sha=").append(it) }
        }
        val resp = execute(
            context,
            get("repos/$owner/$repo/actions/runs?per_page=$limit&page=$requestedPage$filters", bearer),
        ) ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        // This endpoint wraps its array in an object under workflow_runs; a missing or non-array
        // value there is malformed.
        val object_ = parseObject(resp.body) ?: return malformed()
        val runs = object_["workflow_runs"] as? JsonArray ?: return malformed()
        // As in listPullRequests, any non-object run rejects the whole page.
        if (runs.any { it !is JsonObject }) return malformed()
        val records = runs.mapNotNull { element ->
            val run = element as? JsonObject ?: return@mapNotNull null
            mapOf(
                "id" to run.str("id"),
                "name" to run.str("name"),
                "status" to run.str("status"),
                "conclusion" to run.str("conclusion"),
                "headBranch" to run.str("head_branch"),
                "headSha" to run.str("head_sha"),
                "workflowId" to run.str("workflow_id"),
                "url" to run.str("html_url"),
                "runAttempt" to run.str("run_attempt"),
                "event" to run.str("event"),
                "runNumber" to run.str("run_number"),
                "createdAt" to run.str("created_at"),
                "updatedAt" to run.str("updated_at"),
            ).filterValues { it.isNotEmpty() }
        }
        // The summary records only the count, not the filters that were used.
        context.evidence.recordSummary(
            "github actions runs read $owner/$repo count=${records.size}",
        )
        return ok(context, records, nextPageFromLink(context, resp, requestedPage, limit, records.size))
    }

    // --- github.ci_configuration.read: workflow files, runner variables and matching self-hosted runners ---

    private suspend fun readCiConfiguration(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Unlike the other handlers, this error message does not mention the character rule, but
        // the same patterns apply.
        val (owner, repo) = repoCoords(input) ?: return fail(
            CapabilityError.INVALID_INPUT,
            "owner/repo required",
        )
        // Requires exactly 40 lowercase hex characters, so the workflow listing is pinned to one
        // commit rather than a moving branch name.
        val sourceSha = input["sourceSha"]
        if (sourceSha == null || !Regex("[0-9a-f]{40}").matches(sourceSha)) {
            return fail(CapabilityError.INVALID_INPUT, "CI configuration requires an exact source SHA")
        }
        // Lists the workflows directory at that commit. If the directory is missing, GitHub's 404
        // comes back as PROVIDER_NOT_FOUND through mapError.
        val workflowsResponse = execute(
            context,
            get("repos/$owner/$repo/contents/.github/workflows?ref=$sourceSha", bearer),
        ) ?: return timeout(context, isWrite = false)
        if (!workflowsResponse.isOk) return mapError(workflowsResponse, isWrite = false)
        val workflowEntries = parseArray(workflowsResponse.body) ?: return malformed()
        // A listing with zero entries or more than 64 entries is malformed.
        if (workflowEntries.size !in 1..64) return malformed()
        // A linked map keeps listing order for the workflowBlobs output and maps each path to its
        // blob SHA.
        val workflowBlobs = linkedMapOf<String, String>()
        // Because forEach is inline, return malformed() exits readCiConfiguration itself, while
        // return@forEach only skips the current entry.
        workflowEntries.forEach { element ->
            val workflow = element as? JsonObject ?: return malformed()
            val path = workflow.str("path")
            // Non-YAML entries such as a README are skipped rather than rejected.
            if (!path.endsWith(".yml") && !path.endsWith(".yaml")) return@forEach
            val blobSha = workflow.str("sha")
            // Each YAML entry must be a file sitting directly under .github/workflows with a
            // simple name and a 40-hex blob SHA. put returns the previous value for a repeated
            // path, so duplicates fail. A nested path such as .github/workflows/sub/a.yml fails
            // the pattern.
            if (workflow.str("type") != "file" ||
                !Regex("\\.github/workflows/[A-Za-z0-9_.-]+\\.ya?ml").matches(path) ||
                !Regex("[0-9a-f]{40}").matches(blobSha) ||
                workflowBlobs.put(path, blobSha) != null
            ) return malformed()
        }
        // A directory holding only non-YAML entries ends up empty here and is treated as
        // malformed.
        if (workflowBlobs.isEmpty()) return malformed()

        // Maps each runner variable name to its raw value, or to the NOT_CONFIGURED marker.
        val runnerSelectors = linkedMapOf<String, String>()
        // Both repository variables are fetched in turn. Any error other than 404 fails the whole
        // call.
        listOf("COLTER_CI_LINUX_RUNNER", "COLTER_CI_MACOS_RUNNER").forEach { name ->
            val response = execute(
                context,
                get("repos/$owner/$repo/actions/variables/$name", bearer),
            ) ?: return timeout(context, isWrite = false)
            // A 404 means the variable is not set; it is recorded with the marker instead of
            // failing.
            if (response.status == 404) {
                runnerSelectors[name] = "NOT_CONFIGURED"
                return@forEach
            }
            if (!response.isOk) return mapError(response, isWrite = false)
            val variable = parseObject(response.body) ?: return malformed()
            // The response must name the same variable that was requested.
            if (variable.str("name") != name) return malformed()
            runnerSelectors[name] = variable.str("value")
        }

        // Runners are collected across pages. runnerTotal keeps the total_count from the first
        // page so later pages can be checked against it.
        val repositoryRunners = mutableListOf<JsonObject>()
        var runnerTotal: Int? = null
        var requestedPage = 1
        // The loop ends only by break or by returning a failure; the checks below rule out endless
        // or inconsistent paging.
        while (true) {
            val response = execute(
                context,
                get(
                    "repos/$owner/$repo/actions/runners?per_page=100&page=$requestedPage",
                    bearer,
                ),
            ) ?: return timeout(context, isWrite = false)
            if (!response.isOk) return mapError(response, isWrite = false)
            val object_ = parseObject(response.body) ?: return malformed()
            // total_count must be a primitive that parses as an Int; a quoted "12" is also
            // accepted, because contentOrNull yields its text.
            val totalCount = object_["total_count"]
                .let { it as? JsonPrimitive }
                ?.contentOrNull
                ?.toIntOrNull()
                ?: return malformed()
            // Capping the total at 1000 bounds the loop to at most 10 pages of 100.
            if (totalCount !in 0..1000) return malformed()
            // A total_count that changes between pages means the runner set shifted during the
            // listing, so the result is refused.
            if (runnerTotal != null && totalCount != runnerTotal) return malformed()
            runnerTotal = totalCount
            val runners = object_["runners"] as? JsonArray ?: return malformed()
            // A page can never hold more than the per_page of 100 that was requested.
            if (runners.size > 100) return malformed()
            // An empty page while still short of the total would otherwise go on requesting
            // further pages, so it fails instead.
            if (runners.isEmpty() && repositoryRunners.size < totalCount) return malformed()
            // Each runner needs a numeric id not seen on an earlier page, a status of online or
            // offline, and a labels array.
            runners.forEach { element ->
                val runner = element as? JsonObject ?: return malformed()
                val identity = runner.str("id")
                if (identity.toLongOrNull() == null ||
                    repositoryRunners.any { it.str("id") == identity } ||
                    runner.str("status") !in setOf("online", "offline") ||
                    runner["labels"] !is JsonArray
                ) return malformed()
                repositoryRunners += runner
            }
            // For a total of 150, page 1 brings 100 and the loop continues; page 2 brings 50,
            // reaching 150, and it breaks. A total of 0 passes the empty-page check on page 1 (0 <
            // 0 is false) and breaks at once.
            requestedPage += 1
            if (repositoryRunners.size >= totalCount) break
        }
        // Catches overshoot, such as 160 runners collected against a total of 150.
        if (repositoryRunners.size != runnerTotal) return malformed()

        // For each variable, required labels are derived from its raw value and then used to
        // choose matching self-hosted runners.
        val routingByVariable = runnerSelectors.mapValues { (_, raw) ->
            val requiredLabels = when {
                // JSON-array form: ["self-hosted","gpu"] becomes a list of labels. A parse
                // failure, a non-array, an empty array, or any blank or non-primitive entry gives
                // null instead.
                raw.trimStart().startsWith("[") -> {
                    runCatching { json.parseToJsonElement(raw) as? JsonArray }
                        .getOrNull()
                        ?.map { (it as? JsonPrimitive)?.contentOrNull }
                        ?.takeIf { labels -> labels.isNotEmpty() && labels.all { !it.isNullOrBlank() } }
                        ?.filterNotNull()
                }
                // Single-label form: "linux-big" becomes ["linux-big"], and anything else becomes
                // null. The NOT_CONFIGURED marker also matches this pattern and becomes a
                // one-element list.
                raw.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,99}")) -> listOf(raw)
                else -> null
            }
            // Null labels, the NOT_CONFIGURED marker, or any ubuntu-, windows- or macos- label
            // count as hosted and yield no matching runners. For example, "macos-14" or
            // ["ubuntu-latest"] do this.
            val hostedLabel = requiredLabels == null || requiredLabels.any { label ->
                label == "NOT_CONFIGURED" ||
                    label.matches(Regex("(?:ubuntu|windows|macos)-.+", RegexOption.IGNORE_CASE))
            }
            // Otherwise a runner matches when it carries "self-hosted" and every required label,
            // compared without case. Required ["GPU"] matches a runner labelled self-hosted and
            // gpu.
            val matching = if (hostedLabel) emptyList() else repositoryRunners.filter { runner ->
                val labels = (runner["labels"] as JsonArray).map { label ->
                    (label as? JsonObject)?.str("name") ?: return malformed()
                }
                labels.contains("self-hosted") &&
                    checkNotNull(requiredLabels).all { required ->
                        labels.any { it.equals(required, ignoreCase = true) }
                    }
            }
            matching
        }
        // True when no variable routes to any self-hosted runner.
        val zeroCashRunnerRouting = routingByVariable.values.all { it.isEmpty() }
        // True only when every variable has at least one online match. With both variables
        // NOT_CONFIGURED, both lists are empty, so the previous flag is true and this one is
        // false.
        val matchingRunnersOnline = routingByVariable.values.all { matches ->
            matches.any { runner -> runner.str("status") == "online" }
        }
        // Only the routing flag goes into the summary; runner ids appear only in the record.
        context.evidence.recordSummary(
            "github existing CI runner routing observed $owner/$repo source=$sourceSha zeroCashRunnerRouting=$zeroCashRunnerRouting",
        )
        // Returns a single record holding the raw variable values keyed by variable name and the
        // source SHA. It also holds workflowBlobs as JSON text such as
        // {".github/workflows/ci.yml":"…"} and both flags. Matched runner ids are de-duplicated
        // and sorted as strings, so "10" comes before "9".
        return ok(
            context,
            listOf(runnerSelectors + mapOf(
                "workflowSourceSha" to sourceSha,
                "workflowBlobs" to JsonObject(
                    workflowBlobs.mapValues { JsonPrimitive(it.value) },
                ).toString(),
                "zeroCashRunnerRouting" to zeroCashRunnerRouting.toString(),
                "matchingRunnersOnline" to matchingRunnersOnline.toString(),
                "runnerIds" to routingByVariable.values.flatten()
                    .map { runner -> runner.str("id") }
                    .distinct()
                    .sorted()
                    .joinToString(","),
            )),
            nextCursor = null,
        )
    }

    // --- github.code.read ---

    private suspend fun readContents(
        context: ConnectorExecutionContext,
        bearer: String,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        val (owner, repo) = repoCoords(input)
            ?: return fail(CapabilityError.INVALID_INPUT, "owner/repo required (safe characters only)")
        // Path: empty string means repo root. No "." or ".." segments allowed.
        val path = (input["path"] ?: "").trimStart('/')
        // The pattern allows the empty root path, and whole "." or ".." segments are refused, so
        // "a/../b" fails.
        if (!CONTENT_PATH.matches(path) || path.split('/').any { it == ".." || it == "." }) {
            return fail(CapabilityError.INVALID_INPUT, "path contains unsafe characters or traversal")
        }
        // A ref that fails BRANCH_NAME is dropped silently, and the request goes without a ref
        // parameter.
        val ref = input["ref"]?.takeIf { BRANCH_NAME.matches(it) }
        val refQuery = ref?.let { "?ref=$it" }.orEmpty()
        val endpoint = "repos/$owner/$repo/contents/$path$refQuery"
        val resp = execute(context, get(endpoint, bearer)) ?: return timeout(context, isWrite = false)
        if (!resp.isOk) return mapError(resp, isWrite = false)
        // A contents response is either an array (directory listing) or an object (file).
        val parsed = runCatching { json.parseToJsonElement(resp.body) }.getOrNull()
        // A body that fails to parse becomes null and falls into the malformed branch.
        return when (parsed) {
            is JsonArray -> {
                // directory listing
                val records = parsed.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    mapOf(
                        "name" to o.str("name"),
                        "path" to o.str("path"),
                        "type" to o.str("type"),
                        "size" to o.str("size"),
                    ).filterValues { it.isNotEmpty() }
                }
                context.evidence.recordSummary("github directory read $owner/$repo/$path count=${records.size}")
                ok(context, records, nextCursor = null)
            }
            is JsonObject -> {
                // Directories and other non-file objects return only their path and type.
                val type = parsed.str("type")
                if (type != "file") {
                    // Non-file entries: return metadata only, not content.
                    val record = mapOf(
                        "path" to parsed.str("path"),
                        "type" to type,
                    ).filterValues { it.isNotEmpty() }
                    return ok(context, listOf(record), nextCursor = null)
                }
                // Reported back as GitHub sent it; the decoding below does not check it.
                val encoding = parsed.str("encoding")
                // A missing or non-numeric size becomes 0; that value feeds only the evidence
                // summary.
                val size = parsed.str("size").toLongOrNull() ?: 0L
                // GitHub wraps base64 content across lines, and the basic java.util decoder
                // rejects newline characters, so they are stripped first.
                val rawContent = parsed.str("content").replace("\n", "")
                // A decode failure gives "". filterValues then drops content from the record,
                // while contentTruncated still reads "false".
                val decoded = runCatching {
                    Base64.getDecoder().decode(rawContent).toString(Charsets.UTF_8)
                }.getOrDefault("")
                // Truncate to a bounded size.
                val (finalContent, truncated) = if (decoded.length > MAX_CONTENT_CHARS) {
                    decoded.take(MAX_CONTENT_CHARS) to true
                } else {
                    decoded to false
                }
                context.evidence.recordProviderEntityRef("github:$owner/$repo/$path")
                context.evidence.recordSummary("github file read $owner/$repo/$path size=$size truncated=$truncated")
                // size is passed through from the raw response, not the 0 fallback used above.
                val record = mapOf(
                    "name" to parsed.str("name"),
                    "path" to parsed.str("path"),
                    "type" to type,
                    "size" to parsed.str("size"),
                    "encoding" to encoding,
                    "content" to finalContent,
                    "contentTruncated" to truncated.toString(),
                ).filterValues { it.isNotEmpty() }
                ok(context, listOf(record), nextCursor = null)
            }
            else -> malformed()
        }
    }

    // --- request construction ---

    private fun get(path: String, bearer: String): SafeHttpRequest =
        request(method = "GET", path = path, body = null, bearer = bearer)

    /**
     * Only used by the two create handlers and the comment handler, all of which send a JSON body.
     */
    private fun post(path: String, body: String, bearer: String): SafeHttpRequest =
        request(method = "POST", path = path, body = body, bearer = bearer)

    /**
     * Every request carries the trusted-base key header, GitHub's JSON media type, the API version
     * header and the Bearer token. The path is relative and has no host.
     */
    private fun request(
        method: String,
        path: String,
        body: String?,
        bearer: String,
    ): SafeHttpRequest =
        SafeHttpRequest(
            method = method,
            relativePath = path,
            headers = mapOf(
                "x-colter-trusted-base" to TRUSTED_BASE_KEY,
                "Accept" to "application/vnd.github+json",
                "X-GitHub-Api-Version" to API_VERSION,
                "Authorization" to "Bearer $bearer",
            ),
            body = body,
        )

    /**
     * A timed-out response is turned into null, so each caller chooses between a read timeout and
     * an unknown write outcome through timeout(isWrite).
     */
    private suspend fun execute(context: ConnectorExecutionContext, req: SafeHttpRequest): SafeHttpResponse? {
        val resp = context.http.execute(req)
        return if (resp.timedOut) null else resp
    }

    // --- cursor / pagination ---

    private fun resolvePage(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): Pair<Int, Int>? {
        // "500" becomes 100, "0" becomes 1, and "abc" or a missing limit becomes 30. The limit
        // always comes from the input, even when a cursor is supplied.
        val limit = (input["limit"]?.toIntOrNull() ?: DEFAULT_LIMIT).coerceIn(1, MAX_LIMIT)
        // A missing or blank cursor means the first page.
        val token = input["cursor"]?.takeIf { it.isNotBlank() }
            ?: return 1 to limit
        // Decoding is bound to tenant, connection and capability, so a cursor issued for any other
        // combination returns null.
        val cursor = PaginationCursor.decode(
            token,
            context.tenantId,
            context.connectionId,
            context.capabilityKey,
        ) ?: return null
        // The decoded payload has the form nextPageFromLink writes, "page:N:per_page:M", and index
        // 1 holds N. "page:3:per_page:50" yields 3; the per_page part is not read back.
        val page = cursor.split(":").getOrNull(1)?.toIntOrNull() ?: return null
        return page to limit
    }

    /**
     * Parses the `Link` header for a `rel="next"` indicator; returns a
     * pagination cursor for the next page when present, else null.
     */
    private fun nextPageFromLink(
        context: ConnectorExecutionContext,
        resp: SafeHttpResponse,
        page: Int,
        perPage: Int,
        resultCount: Int,
    ): String? {
        // The header name is matched without case.
        val link = resp.headers.entries.firstOrNull { it.key.equals("link", ignoreCase = true) }?.value
            ?: return null
        // This is a plain substring test without URL parsing. The next page number is computed
        // locally as page + 1, not taken from the link.
        if ("rel=\"next\"" !in link) return null
        // Page 2 with per_page 30 encodes "page:3:per_page:30".
        return PaginationCursor.encode(
            context.tenantId,
            context.connectionId,
            context.capabilityKey,
            "page:${page + 1}:per_page:$perPage",
        )
    }

    // --- status/error mapping (no secrets in messages) ---

    private fun mapError(resp: SafeHttpResponse, isWrite: Boolean): ConnectorOperationResult {
        // Retry-After seconds are converted to milliseconds, so "7" becomes 7000. The HTTP-date
        // form fails toLongOrNull and gives null.
        val retryAfter = resp.headers.entries
            .firstOrNull { it.key.equals("retry-after", ignoreCase = true) }
            ?.value?.toLongOrNull()?.times(1000L)
        // Messages are fixed strings, so no response body or token text reaches the error.
        return when (resp.status) {
            400 -> fail(CapabilityError.INVALID_INPUT, "github rejected the request")
            401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "github credential rejected")
            403 -> fail(CapabilityError.PROVIDER_FORBIDDEN, "github denied permission for this operation")
            404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "github resource not found")
            409 -> fail(CapabilityError.PROVIDER_CONFLICT, "github reports a conflict")
            422 -> fail(CapabilityError.INVALID_INPUT, "github validation failed")
            // Built directly rather than through fail so that it can carry retryAfterMillis, which
            // defaults to 5000 ms when the header is absent.
            429 -> ConnectorOperationResult(
                status = app.shared.domain.OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_RATE_LIMITED,
                errorMessage = "github rate limit",
                retryAfterMillis = retryAfter ?: 5_000L,
            )
            // Only these four 5xx codes count as unavailable; other statuses fall to
            // INTERNAL_ERROR.
            500, 502, 503, 504 -> fail(
                CapabilityError.PROVIDER_UNAVAILABLE,
                "github unavailable (HTTP ${resp.status})",
            )
            else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected github status ${resp.status}")
        }
    }

    /**
     * A write may already have been applied on GitHub before the timeout. It is therefore reported
     * as OUTCOME_UNKNOWN instead of as a plain failure.
     */
    private fun timeout(context: ConnectorExecutionContext, isWrite: Boolean): ConnectorOperationResult =
        if (isWrite) {
            ConnectorOperationResult(
                status = app.shared.domain.OperationStatus.OUTCOME_UNKNOWN,
                error = CapabilityError.OUTCOME_UNKNOWN,
                errorMessage = "github write timed out; outcome unknown",
            )
        } else {
            fail(CapabilityError.PROVIDER_TIMEOUT, "github request timed out")
        }

    /**
     * Shared by every handler for bodies that parse to the wrong shape or fail the consistency
     * checks.
     */
    private fun malformed(): ConnectorOperationResult =
        fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "github returned a malformed response")

    /**
     * Every success records one OPERATION unit, both in context.usage and on the result; failures
     * record none.
     */
    private fun ok(
        context: ConnectorExecutionContext,
        records: List<Map<String, String>>,
        nextCursor: String?,
    ): ConnectorOperationResult {
        context.usage.record(unitType = "OPERATION", quantity = 1)
        // hasMore is derived only from whether a next cursor exists.
        return ConnectorOperationResult(
            status = app.shared.domain.OperationStatus.SUCCEEDED,
            data = ResultPage(
                items = records,
                nextCursor = nextCursor,
                hasMore = nextCursor != null,
            ),
            usageUnits = 1,
            usageUnitType = "OPERATION",
        )
    }

    /**
     * Failure results carry no data or usage.
     */
    private fun fail(error: CapabilityError, message: String): ConnectorOperationResult =
        ConnectorOperationResult(
            status = app.shared.domain.OperationStatus.FAILED,
            error = error,
            errorMessage = message,
        )

    /**
     * Covers both a cursor that cannot be decoded and one issued for another tenant, connection or
     * capability.
     */
    private fun invalidCursor(): ConnectorOperationResult =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    // --- input normalization ---

    private fun repoCoords(input: Map<String, String>): Pair<String, String>? {
        // Returns null if either value is missing or fails its pattern.
        val owner = input["owner"]?.takeIf { OWNER.matches(it) } ?: return null
        val repo = input["repo"]?.takeIf { REPO.matches(it) } ?: return null
        return owner to repo
    }

    // --- JSON helpers ---

    private fun parseArray(body: String): JsonArray? =
        runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonArray

    /**
     * A parse error and a non-object top level both give null, which callers report as malformed.
     */
    private fun parseObject(body: String): JsonObject? =
        runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject

    /**
     * A missing key or JSON null gives "", and numbers or booleans give their text. A nested
     * object or array makes jsonPrimitive throw IllegalArgumentException, so this is only used on
     * scalar keys.
     */
    private fun JsonObject?.str(key: String): String =
        this?.get(key)?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * Unlike str, this returns null for a missing value, which is why listPullRequests filters
     * with isNullOrEmpty.
     */
    private fun JsonObject.nestedContent(objectKey: String, valueKey: String): String? =
        ((this[objectKey] as? JsonObject)?.get(valueKey) as? JsonPrimitive)?.contentOrNull

    /**
     * The appended ellipsis means the result can be one char longer than MAX_BODY_CHARS.
     */
    private fun String.truncateBody(): String =
        if (length > MAX_BODY_CHARS) take(MAX_BODY_CHARS) + "…" else this

    // --- JSON body construction ---

    /** Builds a JSON object string from non-null key/value pairs. */
    private fun buildJsonObject(vararg pairs: Pair<String, String?>): String {
        // ("title" to "A", "body" to null) gives {"title":"A"}.
        val entries = pairs
            .mapNotNull { (k, v) -> if (v != null) k to v else null }
        // When every value is null the result is exactly "{}", which updateIssue compares against.
        if (entries.isEmpty()) return "{}"
        return entries.joinToString(",", "{", "}") {
            "\"${it.first}\":${jsonString(it.second)}"
        }
    }

    /**
     * Escapes backslash, quote, newline, carriage return and tab, and copies all other characters
     * unchanged; a"b becomes "a\"b".
     */
    private fun jsonString(value: String): String {
        val sb = StringBuilder()
        sb.append('"')
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * Holds the limits, input patterns, capability keys and the capability catalogue.
     */
    companion object {
        /**
         * Page size used when no limit is given.
         */
        const val DEFAULT_LIMIT = 30
        /**
         * Upper bound applied by resolvePage, matching the largest per_page the handlers send.
         */
        const val MAX_LIMIT = 100
        /**
         * Cap on issue bodies applied by truncateBody.
         */
        private const val MAX_BODY_CHARS = 4000
        /**
         * Cap on decoded file content in readContents.
         */
        private const val MAX_CONTENT_CHARS = 32000

        /**
         * One to 39 chars, starting with a letter or digit, then letters, digits or hyphens.
         */
        private val OWNER = Regex("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,38})$")
        /**
         * One to 100 letters, digits, underscores, dots or hyphens.
         */
        private val REPO = Regex("^[A-Za-z0-9_.-]{1,100}$")
        /**
         * One to 200 chars, including slash and dot; also used for commit, run and content refs.
         */
        private val BRANCH_NAME = Regex("^[A-Za-z0-9_./-]{1,200}$")
        /**
         * Zero to 400 chars, so the empty repository-root path passes.
         */
        private val CONTENT_PATH = Regex("^[A-Za-z0-9_./-]{0,400}$")

        /**
         * Each key is matched exactly against context.capabilityKey in execute.
         */
        const val CAP_REPOSITORIES_READ = "github.repositories.read"
        const val CAP_REPOSITORY_READ = "github.repository.read"
        const val CAP_ISSUES_READ = "github.issues.read"
        const val CAP_ISSUES_CREATE = "github.issues.create"
        const val CAP_ISSUES_UPDATE = "github.issues.update"
        const val CAP_PRS_READ = "github.pull_requests.read"
        const val CAP_PRS_CREATE = "github.pull_requests.create"
        const val CAP_PRS_COMMENT = "github.pull_requests.comment"
        const val CAP_BRANCHES_READ = "github.branches.read"
        const val CAP_COMMITS_READ = "github.commits.read"
        const val CAP_ACTIONS_READ = "github.actions.read"
        const val CAP_CODE_READ = "github.code.read"
        const val CAP_CI_CONFIGURATION_READ = "github.ci_configuration.read"

        /**
         * Returned as moduleKey for this connector.
         */
        const val MODULE_KEY = "github"
        const val TRUSTED_BASE_KEY = "github"

        /**
         * Sent as the X-GitHub-Api-Version header on every request.
         */
        const val API_VERSION = "2026-03-10"

        /**
         * Checked in execute before the credential is resolved.
         */
        private val KNOWN_CAPABILITIES = setOf(
            CAP_REPOSITORIES_READ,
            CAP_REPOSITORY_READ,
            CAP_ISSUES_READ,
            CAP_ISSUES_CREATE,
            CAP_ISSUES_UPDATE,
            CAP_PRS_READ,
            CAP_PRS_CREATE,
            CAP_PRS_COMMENT,
            CAP_BRANCHES_READ,
            CAP_COMMITS_READ,
            CAP_ACTIONS_READ,
            CAP_CODE_READ,
            CAP_CI_CONFIGURATION_READ,
        )

        /**
         * Each entry holds the key, a label and a write flag. Exactly four entries are writes:
         * issue create, issue update, pull request create and pull request comment.
         */
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_REPOSITORIES_READ, "List repositories", false),
            Triple(CAP_REPOSITORY_READ, "Read repository metadata", false),
            Triple(CAP_ISSUES_READ, "Read issues", false),
            Triple(CAP_ISSUES_CREATE, "Create issue", true),
            Triple(CAP_ISSUES_UPDATE, "Update issue", true),
            Triple(CAP_PRS_READ, "Read pull requests", false),
            Triple(CAP_PRS_CREATE, "Create pull request", true),
            Triple(CAP_PRS_COMMENT, "Comment on pull request", true),
            Triple(CAP_BRANCHES_READ, "Read branches", false),
            Triple(CAP_COMMITS_READ, "Read commits", false),
            Triple(CAP_ACTIONS_READ, "Read Actions workflow runs", false),
            Triple(CAP_CODE_READ, "Read repository contents", false),
            Triple(CAP_CI_CONFIGURATION_READ, "Read existing CI runner routing", false),
        )
    }
}
