/*
 * Runs the companion's proven-owner requirement on an owner id, as a function value that returns
 * Unit.
 */
package app.host

import app.host.executive.CompanyOperatingSystemService

private class CompanyOwnerCheckRef(
    private val companion: CompanyOperatingSystemService.Companion,
) : (String) -> Unit {
    override fun invoke(ownerId: String) { companion.requireProvenOwner(ownerId) }
}
