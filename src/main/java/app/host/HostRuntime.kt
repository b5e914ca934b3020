package app.host

import app.host.backup.BackupService
import app.host.governance.KillSwitchRegistry
import app.host.governance.StorageGovernanceService
import app.host.ops.NotificationService
import app.host.ops.OpsNotificationRepository
import app.host.ops.OpsSupportRepository
import app.host.ops.SupportService
import app.host.persistence.AgentRunRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModuleRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.SkillRepository
import app.host.search.SearchIndexService
import app.host.security.ToolSecurityRegistry
import java.io.File
import java.sql.SQLException
import java.util.UUID

/**
 * The composition root: reads the settings, opens the database and creates every service once,
 * on first use.
 */
object HostRuntime {
    // Settings, from the environment; desktop defaults keep everything under ~/.colter.
    val hostedMode: Boolean = System.getenv("COLTER_HOSTED_MODE")?.equals("true", ignoreCase = true) == true
    val dataDir: String = System.getenv("APP_DATA_DIR")?.trim()?.takeIf { it.isNotEmpty() }
        ?: File(System.getProperty("user.home"), ".colter/data").path
    val dbPath: String = File(dataDir, "host.db").path
    private val attachmentDir: String = File(dataDir, "attachments").path

    // Hosted mode reaches SQL Server through this JDBC URL; the desktop uses the SQLite file.
    private val jdbcUrl: String = if (hostedMode) {
        System.getenv("COLTER_SQL_JDBC_URL")?.trim().orEmpty()
    } else {
        "jdbc:sqlite:" + File(dbPath).absolutePath
    }

    /** Identifies this host process run (health, shell state, diagnostics). */
    val sessionId: String = "host-" + UUID.randomUUID()
    const val localUserId: String = "user-local"
    const val securityPolicyVersion: String = "sec-1.0"

    @Volatile private var databaseOpened = false

    val database: Database by lazy {
        val db = if (hostedMode) {
            check(jdbcUrl.isNotEmpty()) { "COLTER_SQL_JDBC_URL is required in hosted mode" }
            Database.hosted(jdbcUrl)
        } else {
            Database.open(dbPath)
        }
        databaseOpened = true
        db
    }

    /** True once the process is up and its database is open. */
    fun isReady(): Boolean = databaseOpened

    // Repositories
    val agentRunRepository: AgentRunRepository by lazy { AgentRunRepository(database) }
    val providerRepository: ProviderRepository by lazy { ProviderRepository(database) }
    val modelAssignmentRepository: ModelAssignmentRepository by lazy { ModelAssignmentRepository(database) }
    val skillRepository: SkillRepository by lazy { SkillRepository(database) }
    val moduleRepository: ModuleRepository by lazy { ModuleRepository(database) }
    val connectionRepository: ConnectionRepository by lazy { ConnectionRepository(database) }
    val executiveRepository: ExecutiveRepository by lazy { ExecutiveRepository(database) }
    val companyCoordinationRepository: CompanyCoordinationRepository by lazy { CompanyCoordinationRepository(database) }
    val remoteConversationRepository: RemoteConversationRepository by lazy { RemoteConversationRepository(database) }
    private val attachmentRepository by lazy { AttachmentRepository(database) }

    val toolSecurityRegistry: ToolSecurityRegistry by lazy { ToolSecurityRegistry() }
    val killSwitchRegistry: KillSwitchRegistry by lazy { KillSwitchRegistry(KillSwitchRepository(database)) }

    // Search and storage
    val searchIndexService: SearchIndexService by lazy { SearchIndexService(database) }
    val storageGovernanceService: StorageGovernanceService by lazy {
        StorageGovernanceService(database, attachmentRepository, providerRepository, dataDir, attachmentDir, dbPath)
    }
    val backupService: BackupService by lazy { BackupService(database, storageGovernanceService, dataDir, dbPath, attachmentDir) }

    // Ops
    val opsNotificationService: NotificationService by lazy { NotificationService(OpsNotificationRepository(database)) }
    val opsSupportService: SupportService by lazy { SupportService(OpsSupportRepository(database)) }
}


internal fun safeHostedSqlFailureDetail(failure: SQLException): String {
  // Walks the cause chain and keeps the innermost SQLException, which usually carries the most
  // specific state and code.
  val sqlFailure =
    generateSequence<Throwable>(failure) { it.cause }
      .filterIsInstance<SQLException>()
      .last()
  val state =
    sqlFailure.sqlState
      ?.takeIf { it.matches(Regex("[A-Za-z0-9]{5}")) }
      ?: "unknown"
  val vendorCode = sqlFailure.errorCode
  val rejectedClientIp =
    Regex("Client with IP address '((?:\\d{1,3}\\.){3}\\d{1,3})' is not allowed")
      .find(sqlFailure.message.orEmpty())
      ?.groupValues
      ?.get(1)
  val ipDetail = rejectedClientIp?.let { ";rejectedClientIp=$it" }.orEmpty()

  return "sqlState=$state;vendorCode=$vendorCode$ipDetail"
}
