/*
 * Lists the checkpoint stages a delivery writer can record, from intent through handoff.
 */
package app.host.delivery

enum class DeliveryWriterCheckpoint { INTENT_PRESERVED, BRANCH_PREPARED, BINDING_COMMITTED, GRANT_PRESERVED, RELEASE_COMMITTED, HANDOFF_DATABASE_COMMITTED, HANDOFF_GRANT_PRESERVED, HANDOFF_RESUMED }
