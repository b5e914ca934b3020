package app.host.ops

/**
 * Support lifecycle: every case is OPEN into a queue,
 * may go to TRIAGED, IN_PROGRESS, WAITING_CUSTOMER/WAITING_INTERNAL,
 * then RESOLVED and eventually CLOSED.
 */
enum class SupportState {
    /**
     * Names are stored as strings and compared by name, so renaming breaks matching on existing
     * rows.
     */
    OPEN, TRIAGED, IN_PROGRESS, WAITING_CUSTOMER, WAITING_INTERNAL, RESOLVED, CLOSED
}
