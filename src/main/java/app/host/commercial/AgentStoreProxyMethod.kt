/*
 * Enumerates exactly four request methods: GET, POST, PUT and DELETE.
 */
package app.host.commercial

enum class AgentStoreProxyMethod {
    GET,
    POST,
    PUT,
    DELETE
}
