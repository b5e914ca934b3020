/*
 * Stores model providers and their models in two tables, and turns each row into a contract DTO
 * through providerRow or modelRow. Reads list rows by created_at and then id, so rows created in
 * the same instant still come back in a fixed order. A write either updates a row in place,
 * raising its revision by one and stamping updated_at with the current time as ISO text, or
 * inserts it with revision 1. Enum values are stored by name and booleans as 1 or 0, and the row
 * mappers read them back the same way.
 */
package app.host.persistence

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import java.sql.ResultSet
import kotlinx.datetime.Clock

/**
 * Configured model providers (provider_config) and their models (model_definition). Every write
 * bumps the row's revision.
 */
class ProviderRepository(private val db: Database) {

    /**
     * Returns null when no row has this id. The query is on the primary key, so at most one row
     * can match.
     */
    fun provider(id: String): ProviderDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM provider_config WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) providerRow(rs) else null }
        }
    }

    /**
     * Returns an empty list when no provider is configured. The id breaks ties between rows that
     * share a created_at.
     */
    fun listProviders(): List<ProviderDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM provider_config ORDER BY created_at, id").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(providerRow(rs)) } }
        }
    }

    fun listModels(): List<ModelDefinitionDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM model_definition ORDER BY created_at, id").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(modelRow(rs)) } }
        }
    }

    /**
     * Filters on provider_id only, so an unknown provider id gives an empty list rather than an
     * error.
     */
    fun modelsForProvider(providerId: String): List<ModelDefinitionDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM model_definition WHERE provider_id = ? ORDER BY created_at, id").use { ps ->
            ps.setString(1, providerId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(modelRow(rs)) } }
        }
    }

    /** Inserts the provider or rewrites its configuration; health is left to [updateHealth]. */
    fun upsertProvider(
        id: String,
        type: ProviderType,
        displayName: String,
        endpointUrl: String?,
        executionLocation: ExecutionLocation,
        privacyClassification: PrivacyClassification,
        enabled: Boolean,
        credentialReference: String?,
        defaultModel: String?,
    ) = db.transaction { c ->
        val now = Clock.System.now().toString()
        // Tries the update first. executeUpdate yields the number of matched rows: 1 for a known
        // id and 0 otherwise. Health status, last health check, failure reason and created_at are
        // not in the SET list, so reconfiguring a provider leaves them as they were.
        val updated = c.prepareStatement(
            "UPDATE provider_config SET type = ?, label = ?, endpoint = ?, execution_location = ?, privacy_classification = ?, " +
                "enabled = ?, credential_ref = ?, deployment_name = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, type.name); ps.setString(2, displayName); ps.setString(3, endpointUrl)
            ps.setString(4, executionLocation.name); ps.setString(5, privacyClassification.name)
            // enabled is written as 1 or 0, and providerRow treats only 1 as enabled. defaultModel
            // goes into deployment_name, and displayName went into label above.
            ps.setInt(6, if (enabled) 1 else 0); ps.setString(7, credentialReference); ps.setString(8, defaultModel)
            // Parameter 10 is the id in the WHERE clause. The same now value fills updated_at in
            // the SET list.
            ps.setString(9, now); ps.setString(10, id)
            ps.executeUpdate()
        }
        // Zero matched rows means the id is new. Both statements run inside one transaction on the
        // same connection, so the update attempt and the insert commit together.
        if (updated == 0) {
            // A new provider starts at revision 1 with health fixed to 'UNAVAILABLE' until
            // updateHealth records a check. created_at and updated_at get the same now value.
            c.prepareStatement(
                "INSERT INTO provider_config(id, type, label, endpoint, execution_location, privacy_classification, enabled, " +
                    "health_status, credential_ref, deployment_name, revision, created_at, updated_at) VALUES(?,?,?,?,?,?,?,'UNAVAILABLE',?,?,1,?,?)",
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, type.name); ps.setString(3, displayName); ps.setString(4, endpointUrl)
                // Each placeholder sits one position later than in the update, because id comes
                // first here.
                ps.setString(5, executionLocation.name); ps.setString(6, privacyClassification.name)
                ps.setInt(7, if (enabled) 1 else 0); ps.setString(8, credentialReference); ps.setString(9, defaultModel)
                ps.setString(10, now); ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    /** [message] is kept as the failure reason shown next to the health status. */
    fun updateHealth(id: String, status: HealthStatus, message: String?, checkedAtIso: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE provider_config SET health_status = ?, failure_reason = ?, last_health_check = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, status.name); ps.setString(2, message); ps.setString(3, checkedAtIso)
            // updated_at is the write time, while last_health_check keeps the caller's
            // checkedAtIso, so the two can differ. The returned count is 0 for an unknown id, and
            // no row is created in that case.
            ps.setString(4, Clock.System.now().toString()); ps.setString(5, id)
            ps.executeUpdate()
        }
    }

    /** Inserts the model or rewrites it; a display-name override chosen by the user is kept. */
    fun upsertModel(model: ModelUpsert) = db.transaction { c ->
        val now = Clock.System.now().toString()
        // Looks the id up first to choose between UPDATE and INSERT. The result is true when at
        // least one row exists.
        val exists = c.prepareStatement("SELECT 1 FROM model_definition WHERE id = ?").use { ps ->
            ps.setString(1, model.id); ps.executeQuery().use { it.next() }
        }
        // Both statements list their columns in the same order, with updated_at and id at
        // positions 21 and 22, so one binding block below fills either. The insert adds created_at
        // as 23 and writes revision 1 literally. Neither statement touches
        // user_display_name_override or vision. An update therefore keeps them, and an insert
        // leaves them at NULL and the column default of 0.
        val sql = if (exists) {
            "UPDATE model_definition SET provider_id = ?, provider_type = ?, provider_label = ?, model_id = ?, display_name = ?, " +
                "execution_location = ?, privacy_classification = ?, streaming = ?, tool_call = ?, structured_output = ?, embedding = ?, " +
                "coding_suitable = ?, context_capacity = ?, estimated_latency_ms = ?, cost_metadata = ?, enabled = ?, available = ?, " +
                "health_status = ?, last_health_check = ?, failure_reason = ?, revision = revision + 1, updated_at = ? WHERE id = ?"
        } else {
            "INSERT INTO model_definition(provider_id, provider_type, provider_label, model_id, display_name, execution_location, " +
                "privacy_classification, streaming, tool_call, structured_output, embedding, coding_suitable, context_capacity, " +
                "estimated_latency_ms, cost_metadata, enabled, available, health_status, last_health_check, failure_reason, updated_at, id, " +
                "revision, created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,?)"
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, model.providerId); ps.setString(2, model.providerType.name); ps.setString(3, model.providerDisplayName)
            // deploymentName fills the model_id column, and modelRow reads it back as modelId.
            ps.setString(4, model.deploymentName); ps.setString(5, model.displayName); ps.setString(6, model.executionLocation.name)
            ps.setString(7, model.privacyClassification.name)
            ps.setInt(8, model.streamingSupported.bit()); ps.setInt(9, model.toolCallingSupported.bit())
            ps.setInt(10, model.structuredOutputSupported.bit()); ps.setInt(11, model.embeddingCapable.bit())
            // defaultContextWindow is widened to Long for the context_capacity column.
            ps.setInt(12, model.codingSuitable.bit()); ps.setLong(13, model.defaultContextWindow.toLong())
            ps.setObject(14, model.estimatedLatencyMs); ps.setString(15, model.costMetadata)
            ps.setInt(16, model.enabledByAdmin.bit()); ps.setInt(17, model.available.bit())
            ps.setString(18, model.healthStatus.name); ps.setString(19, model.healthCheckedAtIso.toString())
            ps.setString(20, model.unavailableReason); ps.setString(21, now); ps.setString(22, model.id)
            // Only the INSERT has a 23rd placeholder; the UPDATE has 22. So created_at is bound
            // just for new rows, and an updated row keeps its first created_at.
            if (!exists) ps.setString(23, now)
            ps.executeUpdate()
        }
    }

    /**
     * Maps true to 1 and false to 0, the form the INTEGER flag columns hold.
     */
    private fun Boolean.bit() = if (this) 1 else 0

    /**
     * credentialAvailable comes only from whether credential_ref is set; no credential itself is
     * read. valueOf throws IllegalArgumentException when a stored name no longer matches a
     * constant of its enum.
     */
    private fun providerRow(rs: ResultSet) = ProviderDto(
        id = rs.getString("id"),
        type = ProviderType.valueOf(rs.getString("type")),
        label = rs.getString("label"),
        endpoint = rs.getString("endpoint"),
        executionLocation = ExecutionLocation.valueOf(rs.getString("execution_location")),
        privacyClassification = PrivacyClassification.valueOf(rs.getString("privacy_classification")),
        enabled = rs.getInt("enabled") == 1,
        healthStatus = HealthStatus.valueOf(rs.getString("health_status")),
        healthMessage = rs.getString("failure_reason"),
        deploymentName = rs.getString("deployment_name"),
        credentialRef = rs.getString("credential_ref"),
        credentialAvailable = rs.getString("credential_ref") != null,
        revision = rs.getLong("revision"),
    )

    /**
     * displayName prefers user_display_name_override and falls back to display_name, which
     * upsertModel rewrites. Capability flags, context capacity, latency and cost are stored, but
     * this mapper does not read them.
     */
    private fun modelRow(rs: ResultSet) = ModelDefinitionDto(
        id = rs.getString("id"),
        providerId = rs.getString("provider_id"),
        providerType = ProviderType.valueOf(rs.getString("provider_type")),
        providerLabel = rs.getString("provider_label"),
        modelId = rs.getString("model_id"),
        displayName = rs.getString("user_display_name_override") ?: rs.getString("display_name"),
        executionLocation = ExecutionLocation.valueOf(rs.getString("execution_location")),
        privacyClassification = PrivacyClassification.valueOf(rs.getString("privacy_classification")),
        enabled = rs.getInt("enabled") == 1,
        available = rs.getInt("available") == 1,
        healthStatus = HealthStatus.valueOf(rs.getString("health_status")),
        revision = rs.getLong("revision"),
    )
}
