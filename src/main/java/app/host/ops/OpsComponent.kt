/*
 * Lists the components probed, in this order, for the operations home view.
 */
package app.host.ops

enum class OpsComponent {
    HOST_RUNTIME,
    DATABASE,
    MODEL_PROVIDERS,
    MODULES,
    EXECUTIVE_RUNTIME,
    OBJECTIVE_QUEUE,
    BACKUP_SYSTEM,
    NOTIFICATION_PATH
}
