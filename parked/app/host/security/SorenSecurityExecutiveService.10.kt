package app.host.security

import app.host.persistence.Database
import app.host.persistence.SchemaMigrations
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Base64

class SorenSecurityExecutiveService(private val database: Database) {

    private fun toBlob(obj: Serializable): String {
        val bos = ByteArrayOutputStream(); val oos = ObjectOutputStream(bos)
        oos.writeObject(obj); oos.close()
        return Base64.getEncoder().encodeToString(bos.toByteArray())
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> fromBlob(b64: String): T {
        val ois = ObjectInputStream(ByteArrayInputStream(Base64.getDecoder().decode(b64)))
        val result = ois.readObject()
        ois.close()
        return result as T
    }

    // With sql2 set, runs sql1 as a delete keyed by params[0] and then sql2 with all params;
    // otherwise runs sql1 as a query and returns its first column.
    private fun dbOp(sql1: String, sql2: String?, params: Array<String?>): List<String?> {
        return database.withConnection { conn: java.sql.Connection ->
            if (sql2 != null) {
                val d = conn.prepareStatement(sql1); d.setString(1, params[0]); d.executeUpdate(); d.close()
                val ins = conn.prepareStatement(sql2)
                for ((i, p) in params.withIndex()) ins.setString(i + 1, p)
                ins.executeUpdate(); ins.close()
                emptyList()
            } else {
                val ps = conn.prepareStatement(sql1)
                for ((i, p) in params.withIndex()) ps.setString(i + 1, p)
                val rs = ps.executeQuery(); val out = mutableListOf<String?>()
                while (rs.next()) out.add(rs.getString(1)); rs.close(); ps.close()
                out
            }
        }
    }

    private fun saveRow(idx: Int, id: String, tenantId: String, dataMode: String, status: String, createdAt: String, updatedAt: String, obj: Serializable) {
        dbOp(
            "DELETE FROM ${TABLES[idx]} WHERE ${PKS[idx]} = ?",
            "INSERT INTO ${TABLES[idx]} (${PKS[idx]}, tenant_id, data_mode, status, payload_json, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            arrayOf(id, tenantId, dataMode, status, toBlob(obj), createdAt, updatedAt)
        )
    }

    private fun <T> loadById(idx: Int, tenantId: String, id: String): T? {
        val r = dbOp("SELECT payload_json FROM ${TABLES[idx]} WHERE tenant_id = ? AND ${PKS[idx]} = ?", null, arrayOf(tenantId, id))
        return if (r.isEmpty()) null else fromBlob<T>(r[0]!!)
    }

    private fun <T> loadRows(idx: Int, tenantId: String, dataMode: String?): List<T> {
        val mc = when (dataMode) { null -> ""; "LIVE" -> " AND data_mode = 'LIVE'"; else -> " AND data_mode != 'LIVE'" }
        val r = dbOp("SELECT payload_json FROM ${TABLES[idx]} WHERE tenant_id = ?$mc ORDER BY ${PKS[idx]} ASC", null, arrayOf(tenantId))
        return r.map { fromBlob(it!!) }
    }

    companion object {
        private val TABLES = arrayOf("ose_chambers","ose_custody_chains","ose_hsm_keys","ose_kms_integrations","ose_runbooks","ose_rotation_slas","ose_policies","ose_policy_versions","ose_soc2_items","ose_evidence_anchors","ose_comp_reports","ose_obligations","ose_incidents","ose_incident_timeline","ose_findings","ose_pam_access","ose_segments","ose_secrets")
        private val PKS = arrayOf("chamber_id","chain_id","hsm_id","integ_id","runbook_id","sla_id","pol_id","ver_id","item_id","anchor_id","report_id","obl_id","inc_id","ev_id","find_id","access_id","seg_id","sec_id")

        /** Outside the customer portal, the operator's tenant aliases share one canonical storage tenant id. */
        internal fun nativeStorageTenantId(verifiedTenantId: String, isCustomerPortal: Boolean): String {
            if (!isCustomerPortal && verifiedTenantId in setOf("tenant-colter-hq", "colter-hq")) return "tnt-276ae49a56a663f4"
            return verifiedTenantId
        }

        @JvmStatic
        public fun applySchema(stmt: java.sql.Statement, isTsql: Boolean) {
            for (i in TABLES.indices) {
                val t = TABLES[i]
                val pk = PKS[i]
                if (isTsql) {
                    stmt.execute(SchemaMigrations.tsqlTableSql(t, "${pk} NVARCHAR(200) NOT NULL PRIMARY KEY, tenant_id NVARCHAR(200) NOT NULL, data_mode NVARCHAR(64) NOT NULL DEFAULT 'LIVE', status NVARCHAR(64) NOT NULL DEFAULT '', payload_json NVARCHAR(MAX) NOT NULL DEFAULT '', created_at NVARCHAR(64) NOT NULL, updated_at NVARCHAR(64) NOT NULL"))
                    stmt.execute(SchemaMigrations.tsqlIndexSql("idx_${t}_t", t, "tenant_id, data_mode", false))
                } else {
                    stmt.execute("CREATE TABLE IF NOT EXISTS $t ($pk TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, data_mode TEXT NOT NULL DEFAULT 'LIVE', status TEXT NOT NULL DEFAULT '', payload_json TEXT NOT NULL DEFAULT '', created_at TEXT NOT NULL, updated_at TEXT NOT NULL)")
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_${t}_t ON $t(tenant_id, data_mode)")
                }
            }
        }
    }

}
