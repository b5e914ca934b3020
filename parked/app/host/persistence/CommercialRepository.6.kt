package app.host.persistence

import app.shared.domain.CertificateStatus
import app.shared.domain.Customer
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.CustomerStatus
import app.shared.domain.ExecutiveCertificate
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.Tenant
import app.shared.domain.TenantStatus
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Every call opens its own SQLite connection on databasePath, so no transaction spans two calls.
 * The default path is relative, so it resolves against the process working directory.
 */
class CommercialRepository(
    private val json: Json,
    private val databasePath: String =
        "build/chatbot-commercial.db"
) {
    val backendName: String =
        "sqlite"

    /**
     * This can be called on every start. Each statement uses IF NOT EXISTS, so existing tables and
     * data are kept. It also means column changes here never reach a database that already exists.
     */
    fun initialize() {
        // This must run before the first connection, because the driver cannot create the database
        // file in a missing directory.
        mkdirs()

        // The tables are created in the order their foreign keys point: customer, then tenant,
        // then instance, then certificate and entitlement.
        connection().use { c ->
            c.createStatement().use { st ->
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS commercial_customer(
                      customer_id TEXT PRIMARY KEY,
                      legal_name TEXT NOT NULL,
                      segment TEXT NOT NULL,
                      status TEXT NOT NULL,
                      created_at TEXT NOT NULL,
                      updated_at TEXT NOT NULL,
                      trace_id TEXT NOT NULL
                    )
                    """.trimIndent()
                )

                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS commercial_tenant(
                      tenant_id TEXT PRIMARY KEY,
                      customer_id TEXT NOT NULL,
                      environment TEXT NOT NULL,
                      status TEXT NOT NULL,
                      created_at TEXT NOT NULL,
                      trace_id TEXT NOT NULL,
                      FOREIGN KEY(customer_id)
                        REFERENCES commercial_customer(customer_id)
                    )
                    """.trimIndent()
                )

                // Scalar columns mirror fields that are also in instance_json. Reads rebuild the
                // object only from the JSON, so the two have to be written together.
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS customer_executive_instance(
                      instance_id TEXT PRIMARY KEY,
                      customer_id TEXT NOT NULL,
                      tenant_id TEXT NOT NULL,
                      executive_core_id TEXT NOT NULL,
                      executive_core_version INTEGER NOT NULL,
                      certificate_id TEXT,
                      entitlement_id TEXT,
                      subscription_id TEXT NOT NULL,
                      mandate_id TEXT,
                      autonomy_profile_id TEXT,
                      company_reality_ref TEXT,
                      lifecycle_state TEXT NOT NULL,
                      created_at TEXT NOT NULL,
                      expires_at TEXT,
                      trace_id TEXT NOT NULL,
                      instance_json TEXT NOT NULL,
                      FOREIGN KEY(tenant_id)
                        REFERENCES commercial_tenant(tenant_id)
                    )
                    """.trimIndent()
                )

                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS executive_certificate(
                      certificate_id TEXT PRIMARY KEY,
                      tenant_id TEXT NOT NULL,
                      executive_instance_id TEXT NOT NULL,
                      executive_id TEXT NOT NULL,
                      environment TEXT NOT NULL,
                      status TEXT NOT NULL,
                      issued_at TEXT NOT NULL,
                      expires_at TEXT NOT NULL,
                      certificate_json TEXT NOT NULL,
                      FOREIGN KEY(tenant_id)
                        REFERENCES commercial_tenant(tenant_id),
                      FOREIGN KEY(executive_instance_id)
                        REFERENCES customer_executive_instance(
                          instance_id
                        )
                    )
                    """.trimIndent()
                )

                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS executive_entitlement(
                      entitlement_id TEXT PRIMARY KEY,
                      tenant_id TEXT NOT NULL,
                      executive_id TEXT NOT NULL,
                      environment TEXT NOT NULL,
                      status TEXT NOT NULL,
                      valid_from TEXT NOT NULL,
                      valid_until TEXT NOT NULL,
                      entitlement_json TEXT NOT NULL,
                      FOREIGN KEY(tenant_id)
                        REFERENCES commercial_tenant(tenant_id)
                    )
                    """.trimIndent()
                )

                // This indexes legal_name without making it unique, so two customers can share a
                // name.
                st.execute(
                    "CREATE INDEX IF NOT EXISTS idx_commercial_customer_legal_name " +
                        "ON commercial_customer(legal_name)"
                )

                st.execute(
                    "CREATE INDEX IF NOT EXISTS idx_commercial_tenant_customer " +
                        "ON commercial_tenant(customer_id)"
                )

                st.execute(
                    "CREATE INDEX IF NOT EXISTS idx_executive_instance_tenant " +
                        "ON customer_executive_instance(tenant_id)"
                )

                st.execute(
                    "CREATE INDEX IF NOT EXISTS idx_executive_instance_customer " +
                        "ON customer_executive_instance(customer_id)"
                )

                st.execute(
                    "CREATE INDEX IF NOT EXISTS idx_executive_certificate_tenant " +
                        "ON executive_certificate(tenant_id)"
                )

                st.execute(
                    "CREATE INDEX IF NOT EXISTS idx_executive_entitlement_tenant " +
                        "ON executive_entitlement(tenant_id)"
                )
            }
        }
    }

    /**
     * Only the first matching row is returned, and which one wins is not defined when legal names
     * repeat. Null means no customer has that exact name.
     */
    fun loadCustomerByLegalName(
        legalName: String
    ): Customer? =
        withConnection { c ->
            c.prepareStatement(
                "SELECT customer_id, legal_name, segment, status, " +
                    "created_at, updated_at, trace_id " +
                    "FROM commercial_customer WHERE legal_name = ?"
            ).use { ps ->
                ps.setString(1, legalName)

                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        // valueOf throws IllegalArgumentException if the stored status is not a
                        // current CustomerStatus name. Instant.parse throws if a timestamp is not
                        // in ISO-8601 form.
                        Customer(
                            customerId = rs.getString("customer_id"),
                            legalName =
                                rs.getString("legal_name"),
                            segment =
                                rs.getString("segment"),
                            status =
                                CustomerStatus.valueOf(
                                    rs.getString("status")
                                ),
                            createdAt =
                                Instant.parse(
                                    rs.getString("created_at")
                                ),
                            updatedAt =
                                Instant.parse(
                                    rs.getString("updated_at")
                                ),
                            traceId =
                                rs.getString("trace_id")
                        )
                    }
                }
            }
        }

    /**
     * A second insert with the same tenant_id fails the primary key and throws SQLException.
     */
    fun insertTenant(tenant: Tenant) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO commercial_tenant(tenant_id, customer_id, environment, status, created_at, trace_id)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1, tenant.tenantId)
                ps.setString(2, tenant.customerId)
                ps.setString(3, tenant.environment)
                // Enum names are stored as text so the loads can map them back with valueOf.
                // Renaming a constant breaks the rows that already hold the old name.
                ps.setString(4, tenant.status.name)
                // Instants are stored as ISO-8601 text, for example "2024-01-01T00:00:00Z", which
                // Instant.parse reads back.
                ps.setString(5,
                    tenant.createdAt.toString())
                ps.setString(6, tenant.traceId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * If no row has tenantId, nothing is updated and no error is raised, because the update count
     * is ignored.
     */
    fun updateTenantStatus(
        tenantId: String,
        status: TenantStatus
    ) {
        withConnection { c ->
            c.prepareStatement(
                "UPDATE commercial_tenant SET status = ? " +
                    "WHERE tenant_id = ?"
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setString(2, tenantId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Null means no tenant row has this id.
     */
    fun loadTenant(
        tenantId: String
    ): Tenant? =
        withConnection { c ->
            c.prepareStatement(
                "SELECT tenant_id, customer_id, environment, " +
                    "status, created_at, trace_id " +
                    "FROM commercial_tenant WHERE tenant_id = ?"
            ).use { ps ->
                ps.setString(1, tenantId)

                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        Tenant(
                            tenantId =
                                rs.getString("tenant_id"),
                            customerId =
                                rs.getString("customer_id"),
                            environment =
                                rs.getString("environment"),
                            status =
                                TenantStatus.valueOf(
                                    rs.getString("status")
                                ),
                            createdAt =
                                Instant.parse(
                                    rs.getString("created_at")
                                ),
                            traceId =
                                rs.getString("trace_id")
                        )
                    }
                }
            }
        }

    /**
     * This returns an empty list when the customer has no tenants. Row order is not specified.
     */
    fun loadTenantsForCustomer(
        customerId: String
    ): List<Tenant> =
        withConnection { c ->
            c.prepareStatement(
                "SELECT tenant_id, customer_id, environment, " +
                    "status, created_at, trace_id " +
                    "FROM commercial_tenant WHERE customer_id = ?"
            ).use { ps ->
                ps.setString(1, customerId)

                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                Tenant(
                                    tenantId =
                                        rs.getString("tenant_id"),
                                    customerId =
                                        rs.getString(
                                            "customer_id"
                                        ),
                                    environment =
                                        rs.getString(
                                            "environment"
                                        ),
                                    status =
                                        TenantStatus.valueOf(
                                            rs.getString("status")
                                        ),
                                    createdAt =
                                        Instant.parse(
                                            rs.getString(
                                                "created_at"
                                            )
                                        ),
                                    traceId =
                                        rs.getString("trace_id")
                                )
                            )
                        }
                    }
                }
            }
        }

    /**
     * A duplicate instance_id throws SQLException.
     */
    fun insertInstance(
        instance: CustomerExecutiveInstance
    ) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO customer_executive_instance(instance_id, customer_id, tenant_id,\n" +
                    "               executive_core_id, executive_core_version, certificate_id, entitlement_id,\n" +
                    "               subscription_id, mandate_id, autonomy_profile_id, company_reality_ref,\n" +
                    "               lifecycle_state, created_at, expires_at, trace_id, instance_json)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1, instance.instanceId)
                ps.setString(2, instance.customerId)
                ps.setString(3, instance.tenantId)
                ps.setString(4,
                    instance.executiveCoreId)
                // executive_core_version is the one column bound as an integer; all the others are
                // text.
                ps.setInt(5,
                    instance.executiveCoreVersion)
                // A null certificateId, and likewise the other nullable ids below, is stored as
                // SQL NULL in a column that allows it.
                ps.setString(6,
                    instance.certificateId)
                ps.setString(7,
                    instance.entitlementId)
                ps.setString(8,
                    instance.subscriptionId)
                ps.setString(9, instance.mandateId)
                ps.setString(10,
                    instance.autonomyProfileId)
                ps.setString(11,
                    instance.companyRealityRef)
                ps.setString(12,
                    instance.lifecycleState.name)
                ps.setString(13,
                    instance.createdAt.toString())
                // A null expiresAt becomes NULL through the safe call, not the text "null".
                ps.setString(14,
                    instance.expiresAt?.toString())
                ps.setString(15, instance.traceId)
                // The whole instance is stored as JSON too. loadInstance and loadInstances rebuild
                // only from this column, not from the scalar columns.
                ps.setString(16,
                    json.encodeToString(
                        CustomerExecutiveInstance.serializer(),
                        instance
                    )
                )
                ps.executeUpdate()
            }
        }
    }

    /**
     * customer_id, tenant_id, executive_core_id, executive_core_version and created_at are not
     * changed here, even though instance_json is replaced in full. The JSON can therefore drift
     * from those columns if the caller changed them.
     */
    fun updateInstance(
        instance: CustomerExecutiveInstance
    ) {
        // The WHERE clause also matches tenant_id, so an instance whose tenantId differs from the
        // stored row updates zero rows, and that happens silently.
        withConnection { c ->
            c.prepareStatement(
                "UPDATE customer_executive_instance SET certificate_id = ?, entitlement_id = ?,\n" +
                    "               subscription_id = ?, mandate_id = ?, autonomy_profile_id = ?, company_reality_ref = ?,\n" +
                    "               lifecycle_state = ?, expires_at = ?, instance_json = ? WHERE instance_id = ? AND tenant_id = ?"
            ).use { ps ->
                ps.setString(1,
                    instance.certificateId)
                ps.setString(2,
                    instance.entitlementId)
                ps.setString(3,
                    instance.subscriptionId)
                ps.setString(4, instance.mandateId)
                ps.setString(5,
                    instance.autonomyProfileId)
                ps.setString(6,
                    instance.companyRealityRef)
                ps.setString(7,
                    instance.lifecycleState.name)
                ps.setString(8,
                    instance.expiresAt?.toString())
                // The JSON is rewritten in the same statement as the columns, so both reflect the
                // same instance.
                ps.setString(9,
                    json.encodeToString(CustomerExecutiveInstance.serializer(), instance))
                ps.setString(10, instance.instanceId)
                ps.setString(11, instance.tenantId)
                // The update count is not checked, so an unknown instance is a silent no-op.
                ps.executeUpdate()
            }
        }
    }

    /**
     * The tenant filter means an id owned by another tenant returns null.
     */
    fun loadInstance(
        tenantId: String,
        instanceId: String
    ): CustomerExecutiveInstance? =
        loadJson(
            "SELECT instance_json FROM customer_executive_instance " +
                "WHERE tenant_id = ? AND instance_id = ?",
            tenantId,
            instanceId
        ) {
            json.decodeFromString(CustomerExecutiveInstance.serializer(), it)
        }

    /**
     * Rows are sorted by created_at as text. The list is empty when the tenant has no instances.
     */
    fun loadInstances(
        tenantId: String
    ): List<CustomerExecutiveInstance> =
        withConnection { c ->
            c.prepareStatement(
                "SELECT instance_json FROM customer_executive_instance " +
                    "WHERE tenant_id = ? ORDER BY created_at ASC"
            ).use { ps ->
                ps.setString(1, tenantId)

                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                json.decodeFromString(
                                    CustomerExecutiveInstance.serializer(),
                                    rs.getString(1)
                                )
                            )
                        }
                    }
                }
            }
        }

    /**
     * A duplicate certificate_id throws SQLException.
     */
    fun insertCertificate(
        certificate: ExecutiveCertificate
    ) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO executive_certificate(certificate_id, tenant_id, executive_instance_id,\n" +
                    "               executive_id, environment, status, issued_at, expires_at, certificate_json)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1,
                    certificate.certificateId)
                ps.setString(2,
                    certificate.tenantId)
                ps.setString(3,
                    certificate.executiveInstanceId)
                ps.setString(4,
                    certificate.executiveId)
                ps.setString(5,
                    certificate.environment)
                ps.setString(6,
                    certificate.status.name)
                ps.setString(7,
                    certificate.issuedAt.toString())
                // expiresAt is not nullable here, unlike on instances, which matches the NOT NULL
                // column.
                ps.setString(8,
                    certificate.expiresAt.toString())
                ps.setString(
                    9,
                    json.encodeToString(ExecutiveCertificate.serializer(), certificate)
                )
                ps.executeUpdate()
            }
        }
    }

    /**
     * Only the status column changes. certificate_json keeps the status it was inserted with, and
     * loadCertificate returns that JSON.
     */
    fun updateCertificateStatus(
        tenantId: String,
        certificateId: String,
        status: CertificateStatus
    ) {
        withConnection { c ->
            c.prepareStatement(
                "UPDATE executive_certificate SET status = ? " +
                    "WHERE tenant_id = ? AND certificate_id = ?"
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setString(2, tenantId)
                ps.setString(3, certificateId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * This reads certificate_json, so the status it returns is the one from insert time, not one
     * set later by updateCertificateStatus.
     */
    fun loadCertificate(
        tenantId: String,
        certificateId: String
    ): ExecutiveCertificate? =
        loadJson(
            "SELECT certificate_json FROM executive_certificate " +
                "WHERE tenant_id = ? AND certificate_id = ?",
            tenantId,
            certificateId
        ) {
            json.decodeFromString(ExecutiveCertificate.serializer(), it)
        }

    /**
     * A duplicate entitlement_id throws SQLException. Nothing here reads entitlements back.
     */
    fun insertEntitlement(
        entitlement: ExecutiveEntitlement
    ) {
        withConnection { c ->
            c.prepareStatement(
                "INSERT INTO executive_entitlement(entitlement_id, tenant_id, executive_id,\n" +
                    "               environment, status, valid_from, valid_until, entitlement_json)\n" +
                    "               VALUES(?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1,
                    entitlement.entitlementId)
                ps.setString(2,
                    entitlement.tenantId)
                ps.setString(3,
                    entitlement.executiveId)
                ps.setString(4,
                    entitlement.environment)
                ps.setString(5,
                    entitlement.status.name)
                ps.setString(6,
                    entitlement.validFrom.toString())
                ps.setString(7,
                    entitlement.validUntil.toString())
                ps.setString(
                    8,
                    json.encodeToString(ExecutiveEntitlement.serializer(), entitlement)
                )
                ps.executeUpdate()
            }
        }
    }

    // Runs a single-row query and decodes its first column, or returns null when no row matches.
    private fun <T> loadJson(
        sql: String,
        vararg params: String,
        decode: (String) -> T
    ): T? =
        withConnection { c ->
            c.prepareStatement(sql).use { ps ->
                params.forEachIndexed { index, value ->
                    ps.setString(index + 1, value)
                }

                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        // A NULL in the first column would pass null to decode; the shown queries
                        // only select NOT NULL JSON columns.
                        decode(rs.getString(1))
                    }
                }
            }
        }

    /**
     * Each call gets a fresh connection, and `use` closes it when the block returns or throws.
     * Statements run in separate calls are not atomic together.
     */
    private fun <T> withConnection(block: (Connection) -> T): T =
        connection().use(block)

    /**
     * If the file does not exist, the SQLite driver creates it. Its parent directory must already
     * exist, which is why initialize calls mkdirs before opening any connection.
     */
    private fun connection(): Connection =
        DriverManager.getConnection("jdbc:sqlite:$databasePath")

    /**
     * The parent is null when databasePath has no directory part, as in "x.db". Nothing is created
     * then, and the file goes in the working directory.
     */
    private fun mkdirs() {
        Path.of(databasePath)
            .parent
            ?.let {
                // This succeeds without error when the directories already exist, so running
                // initialize again is harmless.
                Files.createDirectories(it)
            }
    }
}
