package app.host.account

/** HTTP methods the account layer forwards to the control plane. */
enum class AssessmentPortalProxyMethod {
    /**
     * Only these three methods can be forwarded; nothing else is expressible.
     */
    GET,
    POST,
    PUT,
}
