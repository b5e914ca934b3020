package app.host.module.connector

/** Keys of the demo CRM reference connector. */
object DevReferenceConnectorDefaults {
    /**
     * Also sent as the x-colter-trusted-base header and prefixed to evidence summaries.
     */
    const val MODULE_KEY = "demo-crm"
    const val READ_CAPABILITY = "demo.records.read"
    const val WRITE_CAPABILITY = "demo.records.write"
    const val READ_OPERATION = "records.read"
    /**
     * Compared against the operation key to choose POST and the write scenario.
     */
    const val WRITE_OPERATION = "records.write"
}
