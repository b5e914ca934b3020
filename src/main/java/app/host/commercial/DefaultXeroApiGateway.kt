/*
 * Connects the app to Xero's OAuth token endpoint and accounting API. When the mode string is
 * anything but exactly "LIVE_OAUTH", it answers every call with fixed demo data and opens no
 * connection. In live mode the two token methods POST form bodies to tokenUrl and turn the JSON
 * reply into a token bundle through parseTokenResponse. listConnections, fetchFinancialSyncPayload
 * and revokeConnection send bearer-token requests, and every per-tenant read goes through
 * getLiveEndpoint. getLiveEndpoint turns HTTP 401 into XeroAuthExpiredException and 429 into
 * XeroRateLimitException, so callers can refresh or back off. Calls share only the injected
 * HttpClient, the three endpoint URLs and one JSON parser, and no per-organisation data is held
 * between calls.
 */
package app.host.commercial

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Base64
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Default implementation of the Xero API gateway.
 *
 * ## Modes
 *
 * **Any mode other than LIVE_OAUTH** — Returns synthetic demo financial data for
 * NZ and AU SaaS demo companies without calling Xero.
 *
 * **LIVE_OAUTH** — Performs real HTTP calls to Xero OAuth 2.0 and API endpoints.
 * Uses the Authorization Code + PKCE flow for token exchange.
 * The `If-Modified-Since` header is forwarded on the Accounts and BankTransactions
 * endpoints so subsequent syncs transfer less data.
 *
 * ## Demo Companies
 *
 * | Organisation | Base currency | Country |
 * |---|---|---|
 * | Demo Company (NZ) | NZD | NZ |
 * | Demo Company (AU) | AUD | AU |
 */
class DefaultXeroApiGateway(
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .build(),
    private val tokenUrl: String = System.getenv("XERO_TOKEN_URL")?.trim()?.takeIf { it.isNotEmpty() }
        ?: "https://identity.xero.com/connect/token",
    private val connectionsUrl: String = System.getenv("XERO_CONNECTIONS_URL")?.trim()?.takeIf { it.isNotEmpty() }
        ?: "https://api.xero.com/connections",
    private val apiBaseUrl: String = System.getenv("XERO_API_BASE_URL")?.trim()?.takeIf { it.isNotEmpty() }
        ?: "https://api.xero.com/api.xro/2.0",
) : XeroApiGateway {

    // Shared parser for every response body. All reads here go through parseToJsonElement and walk
    // the tree, and each missing key is handled with its own null fallback.
    private val json = Json { ignoreUnknownKeys = true }

    // Trades an authorization code and its PKCE verifier for tokens. The verifier must be the one
    // whose challenge began the authorization, and redirectUri must equal the one used then, as
    // the OAuth code flow requires.
    override fun exchangeAuthorizationCode(
        mode: String,
        clientId: String,
        clientSecret: String?,
        code: String,
        redirectUri: String,
        codeVerifier: String,
    ): XeroOAuthTokenBundle {
        // The comparison is exact and case-sensitive, so "live_oauth" or any other value takes the
        // demo path. The suffix is a 10-character slice of a random UUID, so each call yields new
        // token values, and the expiry is 30 * 60 * 1000 = 1,800,000 ms after now.
        if (mode != "LIVE_OAUTH") {
            // Demo: return random demo tokens (30-minute expiry)
            val suffix = UUID.randomUUID().toString().take(10)
            return XeroOAuthTokenBundle(
                accessToken = "xero-demo-at-$suffix",
                refreshToken = "xero-demo-rt-$suffix",
                expiresAtEpochMs = System.currentTimeMillis() + 30 * 60 * 1000L,
                scopes = CalderXeroIntegrationService.REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            )
        }

        // URLEncoder percent-encodes each value and writes spaces as '+', which is the
        // form-encoding rule declared by the Content-Type below; the fixed keys need no encoding.
        val formBody = buildString {
            append("grant_type=authorization_code")
            append("&code=").append(URLEncoder.encode(code, StandardCharsets.UTF_8))
            append("&redirect_uri=").append(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8))
            append("&code_verifier=").append(URLEncoder.encode(codeVerifier, StandardCharsets.UTF_8))
            if (clientSecret.isNullOrBlank()) {
                // Without a client secret, client_id goes in the body
                append("&client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8))
            }
        }
        // The builder is left unbuilt so that the optional Authorization header can still be added
        // before build() is called.
        val request = HttpRequest.newBuilder(URI.create(tokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(formBody))
        // Client authentication is either-or. With a non-blank secret, the Basic header carries
        // base64 of "clientId:clientSecret" in UTF-8, and client_id stays out of the body. A null,
        // empty or whitespace-only secret takes the body route above instead.
        if (!clientSecret.isNullOrBlank()) {
            val basicCredential = Base64.getEncoder()
                .encodeToString("$clientId:$clientSecret".toByteArray(StandardCharsets.UTF_8))
            request.header("Authorization", "Basic $basicCredential")
        }
        // send blocks the calling thread until the whole body is read as a string; IOException or
        // InterruptedException from it propagate unchanged.
        val response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // Any status outside 200..299 fails, 3xx included, since a client from newBuilder does not
        // follow redirects by default. The message carries only the status code, not the response
        // body.
        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("Xero token exchange failed with HTTP ${response.statusCode()}.")
        }
        return parseTokenResponse(response.body())
    }

    // Swaps a refresh token for a new bundle. Callers should keep the returned refreshToken in
    // place of the old one: the demo path always issues a new one, and in live mode a reply
    // without refresh_token yields an empty string.
    override fun refreshAccessToken(
        mode: String,
        clientId: String,
        clientSecret: String?,
        refreshToken: String,
    ): XeroOAuthTokenBundle {
        // Simulate invalidation when the refresh token signals revocation.
        if (refreshToken.contains("revoked", ignoreCase = true)) {
            // This substring test runs before the mode check, so it also applies in live mode and
            // ends the call before any HTTP request. Case is ignored, so "REVOKED-abc" matches
            // too.
            throw IllegalStateException("Xero refresh token has been revoked by the organisation.")
        }
        // The demo refresh hands out a fresh pair with "-rot-" in both values and a new 1,800,000
        // ms expiry, so each refresh returns a different refresh token.
        if (mode != "LIVE_OAUTH") {
            val suffix = UUID.randomUUID().toString().take(10)
            return XeroOAuthTokenBundle(
                accessToken = "xero-demo-at-rot-$suffix",
                refreshToken = "xero-demo-rt-rot-$suffix", // rotating refresh token
                expiresAtEpochMs = System.currentTimeMillis() + 30 * 60 * 1000L,
                scopes = CalderXeroIntegrationService.REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            )
        }

        // The refresh form carries only the grant type, the token and, without a secret,
        // client_id; code_verifier and redirect_uri belong to the code exchange alone.
        val formBody = buildString {
            append("grant_type=refresh_token")
            append("&refresh_token=").append(URLEncoder.encode(refreshToken, StandardCharsets.UTF_8))
            if (clientSecret.isNullOrBlank()) {
                append("&client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8))
            }
        }
        val request = HttpRequest.newBuilder(URI.create(tokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(formBody))
        // As in the code exchange, a Basic header is sent only with a secret; without one,
        // client_id is placed in the body instead.
        if (!clientSecret.isNullOrBlank()) {
            val basicCredential = Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray(StandardCharsets.UTF_8))
            request.header("Authorization", "Basic $basicCredential")
        }

        val response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // A 401 here ends up as IllegalStateException like any other non-2xx status, not as
        // XeroAuthExpiredException, so callers cannot tell a rejected refresh by exception type.
        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("Xero token refresh failed with HTTP ${response.statusCode()}.")
        }
        return parseTokenResponse(response.body())
    }

    // Lists the organisations the access token can reach. Live mode reads /connections, then makes
    // one /Organisation request per connection, so N connections cost N + 1 calls, and any single
    // failure aborts the whole list.
    override fun listConnections(
        mode: String,
        accessToken: String,
    ): List<CalderXeroOrganisationDto> {
        // The positional arguments follow the same order as the live mapping below: tenant id,
        // connection id, two name fields, base currency, country, type, then the demo flag and the
        // primary flag. Both entries are therefore flagged as demo, and only the NZ one as
        // primary.
        if (mode != "LIVE_OAUTH") {
            // Demo: two pre-configured demo organisations — NZD and AUD.
            return listOf(
                CalderXeroOrganisationDto(
                    "xero-org-demo-nz",
                    "xero-org-demo-nz",
                    "Demo Company (NZ)",
                    "Demo Company (NZ) Limited",
                    "NZD",
                    "NZ",
                    "COMPANY",
                    true,
                    true,
                ),
                CalderXeroOrganisationDto(
                    "xero-org-demo-au",
                    "xero-org-demo-au",
                    "Demo Company (AU)",
                    "Demo Company (AU) Pty Ltd",
                    "AUD",
                    "AU",
                    "COMPANY",
                    true,
                    false,
                ),
            )
        }

        val request = HttpRequest.newBuilder(URI.create(connectionsUrl))
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .GET()
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // 401 is checked before the range test, so an expired token comes out as
        // XeroAuthExpiredException, which a caller can catch, refresh and retry.
        if (response.statusCode() == 401) {
            throw XeroAuthExpiredException("Xero access token expired on /connections.")
        }
        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("Xero /connections failed with HTTP ${response.statusCode()}.")
        }
        // The body must be a JSON array; an object or malformed text throws from the parser or
        // from jsonArray instead of giving an empty list. An empty array returns an empty list and
        // makes no /Organisation calls.
        val root = json.parseToJsonElement(response.body()).jsonArray
        // Each connection falls back field by field. A missing tenantId becomes
        // "xero-org-<index>", a missing id reuses the tenant id, and only the first connection is
        // marked as the primary one. /connections carries no currency or country, so these come
        // from each organisation's own /Organisation record, with NZD and NZ when it lacks them.
        return root.mapIndexed { idx, element ->
            val obj = element.jsonObject
            val tenantId = obj["tenantId"]?.jsonPrimitive?.contentOrNull ?: "xero-org-$idx"
            val tenantName = obj["tenantName"]?.jsonPrimitive?.contentOrNull ?: "Xero Organisation"
            val connectionId = obj["id"]?.jsonPrimitive?.contentOrNull ?: tenantId
            // The request goes through getLiveEndpoint, so 401 and 429 raise the same typed
            // exceptions there. An empty Organisations array or a missing key leaves settings
            // null, and both currency and country then take their fallbacks.
            val settings = json.parseToJsonElement(getLiveEndpoint(accessToken, tenantId, "/Organisation", null))
                .jsonObject["Organisations"]?.jsonArray?.firstOrNull()?.jsonObject
            // Example: a connection at index 1 named "Sandbox demo org" with no tenantType comes
            // out with type ORGANISATION, demo flag true because "Demo" matches in any case, and
            // primary flag false. A missing name becomes "Xero Organisation", which sets the demo
            // flag to false.
            CalderXeroOrganisationDto(
                tenantId,
                connectionId,
                tenantName,
                tenantName,
                settings?.get("BaseCurrency")?.jsonPrimitive?.contentOrNull ?: "NZD",
                settings?.get("CountryCode")?.jsonPrimitive?.contentOrNull ?: "NZ",
                obj["tenantType"]?.jsonPrimitive?.contentOrNull ?: "ORGANISATION",
                tenantName.contains("Demo", ignoreCase = true),
                idx == 0,
            )
        }
    }

    // Gathers one organisation's raw JSON as strings, parsing only to count bank transactions. The
    // four fixed reads run first and in order, and any exception from them propagates. A partial
    // payload can therefore arise only from bank transaction paging.
    override fun fetchFinancialSyncPayload(
        mode: String,
        accessToken: String,
        organisation: CalderXeroOrganisationDto,
        ifModifiedSince: String?,
        requestedPeriod: String?,
    ): XeroFinancialSyncPayload {
        // The demo payload depends only on the organisation's currency and country; the token and
        // ifModifiedSince play no part.
        if (mode != "LIVE_OAUTH") {
            return buildDemoCompanyPayload(organisation)
        }

        // Warnings travel back inside the payload instead of being thrown, so a sync can finish
        // with partial bank data.
        val warnings = mutableListOf<String>()
        val tenantId = organisation.xeroTenantId

        // Only Accounts and BankTransactions receive ifModifiedSince; the three reports are always
        // requested without it.
        val accountsRaw = getLiveEndpoint(accessToken, tenantId, "/Accounts", ifModifiedSince)
        val trialBalanceRaw = getLiveEndpoint(accessToken, tenantId, "/Reports/TrialBalance", null)
        val pnlRaw = getLiveEndpoint(accessToken, tenantId, "/Reports/ProfitAndLoss", null)
        val bsRaw = getLiveEndpoint(accessToken, tenantId, "/Reports/BalanceSheet", null)

        val bankTransactionPages = mutableListOf<String>()
        var pageNo = 1
        var bankTransactionsSucceeded = true
        // Page 1 is always fetched, and each later page only while the previous one held 100 or
        // more transactions. Example: pages of 100, 100 and 37 items mean three requests; 100
        // items on every page stops after page 5 even if more remain.
        while (pageNo <= 5) { // cap at 5 pages
            // XeroRateLimitException is caught ahead of the general handler so that it aborts the
            // whole sync and the caller can wait out the delay. Any other exception becomes a
            // warning and ends paging, and the pages already fetched are kept.
            val pageRaw = try {
                getLiveEndpoint(accessToken, tenantId, "/BankTransactions?page=$pageNo", ifModifiedSince)
            } catch (error: XeroRateLimitException) {
                throw error // propagate rate limit to the caller
            } catch (error: Exception) {
                bankTransactionsSucceeded = false
                warnings += "Partial sync warning: /BankTransactions page $pageNo returned an error (${error.message})."
                break
            }
            bankTransactionPages += pageRaw
            // A page that cannot be parsed, or that lacks the BankTransactions array, counts as 0
            // items. That ends paging, but the raw page was already added to the list above.
            val pageLen = runCatching {
                json.parseToJsonElement(pageRaw).jsonObject["BankTransactions"]?.jsonArray?.size ?: 0
            }.getOrDefault(0)
            if (pageLen < 100) break // a page of 100 or more means another page may follow
            pageNo++
        }

        // pagesFetched is clamped to at least 1, so a failure on page 1 reports one page fetched
        // together with an empty page list and bankTransactionsSucceeded false.
        return XeroFinancialSyncPayload(
            accountsJson = accountsRaw,
            trialBalanceJson = trialBalanceRaw,
            profitAndLossJson = pnlRaw,
            balanceSheetJson = bsRaw,
            bankTransactionPagesJson = bankTransactionPages,
            pagesFetched = bankTransactionPages.size.coerceAtLeast(1),
            bankTransactionsSucceeded = bankTransactionsSucceeded,
            partialFailureWarnings = warnings,
        )
    }

    // Removes the app's connection to one tenant. The DELETE path uses the connection's id, so the
    // method first re-reads /connections and matches on tenantId. If that read throws, returns
    // JSON that is not an array, or has no match or no id, the tenant id itself goes into the URL.
    // Demo mode returns at once.
    override fun revokeConnection(
        mode: String,
        accessToken: String,
        xeroTenantId: String,
    ) {
        if (mode != "LIVE_OAUTH") return
        // Delete the tenant connection via the Xero Connections API
        val connectionId = runCatching {
            val listRequest = HttpRequest.newBuilder(URI.create(connectionsUrl))
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .GET()
                .build()
            // The list response status is not checked; an error body that is not a JSON array
            // makes parsing throw inside runCatching, which leads to the tenant-id fallback.
            val listResponse = httpClient.send(listRequest, HttpResponse.BodyHandlers.ofString())
            json.parseToJsonElement(listResponse.body()).jsonArray
                .map { it.jsonObject }
                .firstOrNull { it["tenantId"]?.jsonPrimitive?.contentOrNull == xeroTenantId }
                ?.get("id")?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: xeroTenantId
        val request = HttpRequest.newBuilder(URI.create("$connectionsUrl/$connectionId"))
            .header("Authorization", "Bearer $accessToken")
            .DELETE()
            .build()
        // Neither the exceptions nor the status code of the DELETE are looked at, so the method
        // returns normally whether or not the connection was removed.
        runCatching { httpClient.send(request, HttpResponse.BodyHandlers.discarding()) }
        // Best-effort: failures are ignored
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun getLiveEndpoint(
        accessToken: String,
        xeroTenantId: String,
        path: String,
        ifModifiedSince: String?,
    ): String {
        // path is appended to apiBaseUrl as it stands, query string included, as in
        // "/BankTransactions?page=2", so it must begin with "/". The Xero-tenant-id header selects
        // which organisation the token acts on.
        val builder = HttpRequest.newBuilder(URI.create("$apiBaseUrl$path"))
            .header("Authorization", "Bearer $accessToken")
            .header("Xero-tenant-id", xeroTenantId)
            .header("Accept", "application/json")
            .GET()
        // A null or blank value sends no header. Any other value is forwarded unchanged, so the
        // caller must supply it already in the HTTP-date form that If-Modified-Since uses.
        if (!ifModifiedSince.isNullOrBlank()) {
            builder.header("If-Modified-Since", ifModifiedSince)
        }
        val response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        // The checks run in the order 401, 429, then any other non-2xx status, so each typed
        // exception takes priority over the generic IllegalStateException.
        if (response.statusCode() == 401) {
            throw XeroAuthExpiredException("Xero access token expired calling $path.")
        }
        if (response.statusCode() == 429) {
            // Retry-After is read as whole seconds: "120" gives 120, and a missing header gives 60
            // through the "60" default. An HTTP-date or any other non-integer value fails
            // toIntOrNull and also gives 60.
            val retryAfter = response.headers()
                .firstValue("Retry-After")
                .orElse("60")
                .toIntOrNull() ?: 60
            throw XeroRateLimitException(retryAfter, "Xero API rate limit reached on $path.")
        }
        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("Xero endpoint $path returned HTTP ${response.statusCode()}.")
        }
        return response.body()
    }

    // Only access_token is required here; without it the method throws, and every other field
    // falls back to a default.
    private fun parseTokenResponse(rawJson: String): XeroOAuthTokenBundle {
        val el = json.parseToJsonElement(rawJson).jsonObject
        val accessToken = el["access_token"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalStateException("Xero token response missing access_token.")
        // A reply without refresh_token yields an empty refreshToken instead of an error.
        val refreshToken = el["refresh_token"]?.jsonPrimitive?.contentOrNull ?: ""
        // doubleOrNull reads both 1800 and "1800", and a fractional value is truncated to whole
        // seconds. An absent or non-numeric value gives 1800. Example: 1800 becomes now +
        // 1,800,000 ms.
        val expiresIn = el["expires_in"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: 1800L
        val scopeString = el["scope"]?.jsonPrimitive?.contentOrNull ?: ""
        // The scope string is split on single spaces and blanks are dropped, so "a  b" gives [a,
        // b]. An absent or blank scope falls back to the required read-only scope list instead of
        // an empty list.
        val scopes = if (scopeString.isNotBlank()) scopeString.split(" ").filter { it.isNotBlank() }
            else CalderXeroIntegrationService.REQUIRED_GRANULAR_READ_ONLY_SCOPES
        return XeroOAuthTokenBundle(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochMs = System.currentTimeMillis() + expiresIn * 1000L,
            scopes = scopes,
        )
    }

    // Builds the same raw string shapes the live path returns. Every amount goes through amt, and
    // the organisation's currency code is written into each account and transaction. The last
    // period's P&L amounts equal the trial balance revenue and expense rows and the seven bank
    // transaction totals one for one.
    private fun buildDemoCompanyPayload(organisation: CalderXeroOrganisationDto): XeroFinancialSyncPayload {
        // Xero-shaped demo financial data; AU organisations get amounts scaled by 1.15.
        val currency = organisation.baseCurrency
        // Only the exact code "AU" scales the amounts; any other value, lowercase "au" included,
        // keeps them unchanged. Scaling ignores currency, so an AU organisation whose base
        // currency is NZD is still scaled.
        val multiplier = if (organisation.countryCode == "AU") 1.15 else 1.0

        // ── Chart of Accounts (Accounts endpoint) ────────────────────────────
        val accountsRaw = """
            {
              "Accounts": [
                {"AccountID": "acct-090", "Code": "090", "Name": "Business Operating Bank Account", "Type": "BANK", "Class": "ASSET", "CurrencyCode": "$currency", "Status": "ACTIVE", "BankAccountNumber": "020100098765400", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-091", "Code": "091", "Name": "Treasury Reserve Call Account", "Type": "BANK", "Class": "ASSET", "CurrencyCode": "$currency", "Status": "ACTIVE", "BankAccountNumber": "020100098765401", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-200", "Code": "200", "Name": "SaaS Subscription Revenue", "Type": "REVENUE", "Class": "REVENUE", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-210", "Code": "210", "Name": "Advisory & Implementation Services", "Type": "REVENUE", "Class": "REVENUE", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-310", "Code": "310", "Name": "Cloud Hosting & AI Inference COGS", "Type": "DIRECTCOSTS", "Class": "EXPENSE", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-477", "Code": "477", "Name": "Salaries, Wages & KiwiSaver", "Type": "EXPENSE", "Class": "EXPENSE", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-463", "Code": "463", "Name": "Cloud Infrastructure & SaaS Tooling", "Type": "EXPENSE", "Class": "EXPENSE", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-400", "Code": "400", "Name": "Growth Marketing & Demand Generation", "Type": "EXPENSE", "Class": "EXPENSE", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-429", "Code": "429", "Name": "General, Legal & Accounting Overhead", "Type": "OVERHEADS", "Class": "EXPENSE", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-610", "Code": "610", "Name": "Trade Accounts Receivable", "Type": "CURRENT", "Class": "ASSET", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-800", "Code": "800", "Name": "Trade Accounts Payable", "Type": "CURRLIAB", "Class": "LIABILITY", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"},
                {"AccountID": "acct-960", "Code": "960", "Name": "Issued Share Capital & Retained Earnings", "Type": "EQUITY", "Class": "EQUITY", "CurrencyCode": "$currency", "Status": "ACTIVE", "UpdatedDateUTC": "2026-10-31T00:00:00Z"}
              ]
            }
        """.trimIndent()

        // ── Trial Balance report payload ──────────────────────────────────────
        // Revenue credits total 94,000 * multiplier; debits and credits each total 726,000 * multiplier.
        fun amt(v: Double) = ((v * multiplier * 100.0).roundToLong()).let { it.toDouble() / 100.0 }
        // amt multiplies, rounds to whole cents and divides back. Example for AU: 726,000 × 1.15 ×
        // 100 = 83,490,000 cents, which gives 834,900.0. Every input is a multiple of 500, which
        // scales to a whole 575 steps, so the rows rounded one by one still add up to the scaled
        // total.
        val totalTb = amt(726_000.0)
        // Sections hold rows whose cells are account label, debit and credit. Interpolated Doubles
        // print in Kotlin's toString form, such as "78000.0", while the empty side of each row is
        // the literal "0.00".
        val trialBalanceRaw = """
            {
              "Reports": [
                {
                  "ReportID": "TrialBalance",
                  "ReportName": "Trial Balance",
                  "ReportDate": "31 October 2026",
                  "Rows": [
                    {
                      "RowType": "Section",
                      "Title": "Revenue",
                      "Rows": [
                        {"RowType": "Row", "Cells": [{"Value": "200 - SaaS Subscription Revenue"}, {"Value": "0.00"}, {"Value": "${amt(78_000.0)}"}]},
                        {"RowType": "Row", "Cells": [{"Value": "210 - Advisory & Implementation Services"}, {"Value": "0.00"}, {"Value": "${amt(16_000.0)}"}]}
                      ]
                    },
                    {
                      "RowType": "Section",
                      "Title": "Expenses",
                      "Rows": [
                        {"RowType": "Row", "Cells": [{"Value": "310 - Cloud Hosting & AI Inference COGS"}, {"Value": "${amt(15_000.0)}"}, {"Value": "0.00"}]},
                        {"RowType": "Row", "Cells": [{"Value": "477 - Salaries, Wages & KiwiSaver"}, {"Value": "${amt(72_000.0)}"}, {"Value": "0.00"}]},
                        {"RowType": "Row", "Cells": [{"Value": "463 - Cloud Infrastructure & SaaS Tooling"}, {"Value": "${amt(13_500.0)}"}, {"Value": "0.00"}]},
                        {"RowType": "Row", "Cells": [{"Value": "400 - Growth Marketing & Demand Generation"}, {"Value": "${amt(14_500.0)}"}, {"Value": "0.00"}]},
                        {"RowType": "Row", "Cells": [{"Value": "429 - General, Legal & Accounting Overhead"}, {"Value": "${amt(9_000.0)}"}, {"Value": "0.00"}]}
                      ]
                    },
                    {
                      "RowType": "Section",
                      "Title": "Assets",
                      "Rows": [
                        {"RowType": "Row", "Cells": [{"Value": "090 - Business Operating Bank Account"}, {"Value": "${amt(412_000.0)}"}, {"Value": "0.00"}]},
                        {"RowType": "Row", "Cells": [{"Value": "091 - Treasury Reserve Call Account"}, {"Value": "${amt(140_000.0)}"}, {"Value": "0.00"}]},
                        {"RowType": "Row", "Cells": [{"Value": "610 - Trade Accounts Receivable"}, {"Value": "${amt(50_000.0)}"}, {"Value": "0.00"}]}
                      ]
                    },
                    {
                      "RowType": "Section",
                      "Title": "Liabilities and Equity",
                      "Rows": [
                        {"RowType": "Row", "Cells": [{"Value": "800 - Trade Accounts Payable"}, {"Value": "0.00"}, {"Value": "${amt(31_000.0)}"}]},
                        {"RowType": "Row", "Cells": [{"Value": "960 - Issued Share Capital & Retained Earnings"}, {"Value": "0.00"}, {"Value": "${amt(601_000.0)}"}]}
                      ]
                    },
                    {
                      "RowType": "SummaryRow",
                      "Cells": [{"Value": "Total"}, {"Value": "$totalTb"}, {"Value": "$totalTb"}]
                    }
                  ]
                }
              ]
            }
        """.trimIndent()

        // ── P&L report (3 months of entries) ─────────────────────────────────
        fun p(period: String, code: String, name: String, section: String, amount: Double) =
            """{"RecordID": "xero-pl:$period:$code", "Period": "$period", "AccountCode": "$code", "AccountName": "$name", "Section": "$section", "Amount": ${amt(amount)}}"""

        // Each RecordID joins a prefix, the period and the account code, so all 21 entries (three
        // periods times seven accounts) get distinct ids. Amounts are bare JSON numbers, unlike
        // the string cells of the trial balance.
        val profitAndLossRaw = """
            {
              "PeriodEntries": [
                ${p("2026-08","200","SaaS Subscription Revenue","REVENUE",68_000.0)},
                ${p("2026-08","210","Advisory & Implementation Services","REVENUE",12_000.0)},
                ${p("2026-08","310","Cloud Hosting & AI Inference COGS","DIRECTCOSTS",13_000.0)},
                ${p("2026-08","477","Salaries, Wages & KiwiSaver","EXPENSE",64_000.0)},
                ${p("2026-08","463","Cloud Infrastructure & SaaS Tooling","EXPENSE",11_000.0)},
                ${p("2026-08","400","Growth Marketing & Demand Generation","EXPENSE",11_500.0)},
                ${p("2026-08","429","General, Legal & Accounting Overhead","OVERHEADS",8_500.0)},

                ${p("2026-09","200","SaaS Subscription Revenue","REVENUE",73_000.0)},
                ${p("2026-09","210","Advisory & Implementation Services","REVENUE",14_000.0)},
                ${p("2026-09","310","Cloud Hosting & AI Inference COGS","DIRECTCOSTS",14_000.0)},
                ${p("2026-09","477","Salaries, Wages & KiwiSaver","EXPENSE",66_000.0)},
                ${p("2026-09","463","Cloud Infrastructure & SaaS Tooling","EXPENSE",12_000.0)},
                ${p("2026-09","400","Growth Marketing & Demand Generation","EXPENSE",12_500.0)},
                ${p("2026-09","429","General, Legal & Accounting Overhead","OVERHEADS",8_500.0)},

                ${p("2026-10","200","SaaS Subscription Revenue","REVENUE",78_000.0)},
                ${p("2026-10","210","Advisory & Implementation Services","REVENUE",16_000.0)},
                ${p("2026-10","310","Cloud Hosting & AI Inference COGS","DIRECTCOSTS",15_000.0)},
                ${p("2026-10","477","Salaries, Wages & KiwiSaver","EXPENSE",72_000.0)},
                ${p("2026-10","463","Cloud Infrastructure & SaaS Tooling","EXPENSE",13_500.0)},
                ${p("2026-10","400","Growth Marketing & Demand Generation","EXPENSE",14_500.0)},
                ${p("2026-10","429","General, Legal & Accounting Overhead","OVERHEADS",9_000.0)}
              ]
            }
        """.trimIndent()

        // ── Balance Sheet (month-end balances) ───────────────────────────────
        fun b(period: String, code: String, name: String, type: String, balance: Double) =
            """{"RecordID": "xero-bs:$period:$code", "Period": "$period", "AccountCode": "$code", "AccountName": "$name", "AccountType": "$type", "Balance": ${amt(balance)}}"""

        // Only three accounts get month-end balances: bank 090, receivables 610 and payables 800.
        // Accounts 091 and 960 appear in the trial balance alone, and payables are stored as
        // positive numbers.
        val balanceSheetRaw = """
            {
              "BalanceEntries": [
                ${b("2026-08","090","Business Operating Bank Account","BANK",608_000.0)},
                ${b("2026-08","610","Trade Accounts Receivable","CURRENT",42_000.0)},
                ${b("2026-08","800","Trade Accounts Payable","CURRLIAB",27_000.0)},

                ${b("2026-09","090","Business Operating Bank Account","BANK",582_000.0)},
                ${b("2026-09","610","Trade Accounts Receivable","CURRENT",46_000.0)},
                ${b("2026-09","800","Trade Accounts Payable","CURRLIAB",29_000.0)},

                ${b("2026-10","090","Business Operating Bank Account","BANK",552_000.0)},
                ${b("2026-10","610","Trade Accounts Receivable","CURRENT",50_000.0)},
                ${b("2026-10","800","Trade Accounts Payable","CURRLIAB",31_000.0)}
              ]
            }
        """.trimIndent()

        // ── Bank Transactions page 1 (Oct 2026) ──────────────────────────────
        val bankPage1 = """
            {
              "BankTransactions": [
                {"BankTransactionID": "btx-2026-10-001", "Type": "RECEIVE", "Status": "AUTHORISED", "DateString": "2026-10-05", "Total": ${amt(78_000.0)}, "CurrencyCode": "$currency", "Reference": "Enterprise & Mid-Market SaaS Billing Batch", "BankAccount": {"Code": "090", "Name": "Business Operating Bank Account"}, "Contact": {"Name": "Stripe & Direct Debit Settlement"}},
                {"BankTransactionID": "btx-2026-10-002", "Type": "RECEIVE", "Status": "AUTHORISED", "DateString": "2026-10-12", "Total": ${amt(16_000.0)}, "CurrencyCode": "$currency", "Reference": "Onboarding & CFO Advisory Retainers", "BankAccount": {"Code": "090", "Name": "Business Operating Bank Account"}, "Contact": {"Name": "Pacific Enterprise Group"}},
                {"BankTransactionID": "btx-2026-10-003", "Type": "SPEND", "Status": "AUTHORISED", "DateString": "2026-10-15", "Total": ${amt(15_000.0)}, "CurrencyCode": "$currency", "Reference": "Production Cloud & AI Model Inference COGS", "BankAccount": {"Code": "090", "Name": "Business Operating Bank Account"}, "Contact": {"Name": "Microsoft Azure & AI Infrastructure"}}
              ]
            }
        """.trimIndent()

        // ── Bank Transactions page 2 (Oct 2026 continued) ────────────────────
        val bankPage2 = """
            {
              "BankTransactions": [
                {"BankTransactionID": "btx-2026-10-004", "Type": "SPEND", "Status": "AUTHORISED", "DateString": "2026-10-20", "Total": ${amt(72_000.0)}, "CurrencyCode": "$currency", "Reference": "Monthly Executive & Engineering Payroll", "BankAccount": {"Code": "090", "Name": "Business Operating Bank Account"}, "Contact": {"Name": "Employment Hero Payroll"}},
                {"BankTransactionID": "btx-2026-10-005", "Type": "SPEND", "Status": "AUTHORISED", "DateString": "2026-10-24", "Total": ${amt(13_500.0)}, "CurrencyCode": "$currency", "Reference": "Observability, Security & Developer SaaS Stack", "BankAccount": {"Code": "090", "Name": "Business Operating Bank Account"}, "Contact": {"Name": "GitHub & Datadog"}},
                {"BankTransactionID": "btx-2026-10-006", "Type": "SPEND", "Status": "AUTHORISED", "DateString": "2026-10-27", "Total": ${amt(14_500.0)}, "CurrencyCode": "$currency", "Reference": "ANZ CFO Roadshow & Digital Acquisition", "BankAccount": {"Code": "090", "Name": "Business Operating Bank Account"}, "Contact": {"Name": "LinkedIn & ANZ Events"}},
                {"BankTransactionID": "btx-2026-10-007", "Type": "SPEND", "Status": "AUTHORISED", "DateString": "2026-10-29", "Total": ${amt(9_000.0)}, "CurrencyCode": "$currency", "Reference": "Corporate Legal, Audit & Insurance", "BankAccount": {"Code": "090", "Name": "Business Operating Bank Account"}, "Contact": {"Name": "BDO & Commercial Legal"}}
              ]
            }
        """.trimIndent()

        // The two demo pages hold 3 and 4 transactions, 7 in all. pagesFetched is fixed at 2 to
        // match that list rather than counted from it.
        return XeroFinancialSyncPayload(
            accountsJson = accountsRaw,
            trialBalanceJson = trialBalanceRaw,
            profitAndLossJson = profitAndLossRaw,
            balanceSheetJson = balanceSheetRaw,
            bankTransactionPagesJson = listOf(bankPage1, bankPage2),
            pagesFetched = 2,
            bankTransactionsSucceeded = true,
            partialFailureWarnings = emptyList(),
        )
    }
}
