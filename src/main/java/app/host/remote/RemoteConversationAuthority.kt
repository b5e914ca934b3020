/*
 * Checks credential shape only. Each non-null identity field must be 1 to 200 characters from
 * letters, digits and ._:- and must start alphanumeric. The access token must be 1 to 16384
 * characters from letters, digits and ._~+/- and may end in '=' padding.
 */
package app.host.remote

import app.shared.contracts.http.RemoteCustomerCredentials

fun RemoteCustomerCredentials.wellFormed(): Boolean {
    val identity = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,199}")
    return listOfNotNull(
        accountId,
        sessionFamilyId,
        installationId,
        tenantId,
        hostId,
        workspaceId
    ).all(identity::matches) &&
        accessToken.length in 1..16 * 1_024 &&
        accessToken.matches(Regex("[A-Za-z0-9._~+/-]+=*"))
}
