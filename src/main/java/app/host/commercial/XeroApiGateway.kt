/*
 * Declares the Xero calls, each taking a mode string: code exchange and refresh both return an
 * XeroOAuthTokenBundle, whose access token the listing, financial sync and revocation calls then
 * take.
 */
package app.host.commercial

interface XeroApiGateway {
    /**
     * Follows the OAuth PKCE flow, sending the code verifier with the code; clientSecret may be
     * null.
     */
    fun exchangeAuthorizationCode(
        mode: String,
        clientId: String,
        clientSecret: String?,
        code: String,
        redirectUri: String,
        codeVerifier: String,
    ): XeroOAuthTokenBundle

    fun refreshAccessToken(
        mode: String,
        clientId: String,
        clientSecret: String?,
        refreshToken: String,
    ): XeroOAuthTokenBundle

    fun listConnections(
        mode: String,
        accessToken: String,
    ): List<CalderXeroOrganisationDto>

    /**
     * ifModifiedSince and requestedPeriod are nullable, so callers may omit either.
     */
    fun fetchFinancialSyncPayload(
        mode: String,
        accessToken: String,
        organisation: CalderXeroOrganisationDto,
        ifModifiedSince: String?,
        requestedPeriod: String?,
    ): XeroFinancialSyncPayload

    fun revokeConnection(
        mode: String,
        accessToken: String,
        xeroTenantId: String,
    )
}
