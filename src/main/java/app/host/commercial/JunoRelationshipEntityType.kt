/*
 * Enumerates eight relationship entity types, ending with UNKNOWN; unlike the signal enum, it is
 * not @Serializable.
 */
package app.host.commercial

enum class JunoRelationshipEntityType {
    CUSTOMER,
    PROSPECT,
    PARTNER,
    COMMUNITY,
    ADVISOR,
    INVESTOR,
    ECOSYSTEM,
    UNKNOWN;
}
