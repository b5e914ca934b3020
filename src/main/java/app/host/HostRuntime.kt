/*
 * Builds the host's object graph as one singleton: environment variables and the data directory
 * decide the mode and the file locations, and nearly every repository and service is a `by lazy`
 * property that builds its own dependencies the first time it is read. Almost every chain reaches
 * `database`, so the first service touched opens it and, on the desktop, seeds the local
 * workspace. Some dependencies are passed as lambdas or Ref wrappers instead of instances, so
 * their targets are built only when those lambdas first run. The hosted start-up functions at the
 * end check configuration and open storage up front. They turn SQL failures into coded exceptions
 * that carry the short detail string built by safeHostedSqlFailureDetail.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.AdoptionService
import app.host.account.EnterpriseQwenProcessSupervisor
import app.host.account.EntraHostConfig
import app.host.account.HostedAssessmentPortalSessionAnchorRepository
import app.host.account.NativeCustomerPrincipalResolver
import app.host.account.OfflineCustomerAuthorityLeaseStore
import app.host.agent.AgentResponseRuntime
import app.host.agent.AgentService
import app.host.artifact.AssessmentPortalArtifactService
import app.host.artifact.AssessmentReportRendererGateway
import app.host.artifact.ControlPlaneSorenServiceDeliverableAuthorityGateway
import app.host.artifact.GeneratedAssessmentReportArtifactService
import app.host.artifact.SorenServiceDeliverableArtifactService
import app.host.attachment.AttachmentService
import app.host.attachment.LocalTextAttachmentGroundingService
import app.host.backup.BackupService
import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.CalderDevelopmentNativeBridge
import app.host.commercial.CalderPortalService
import app.host.commercial.CompanyRealityFinanceService
import app.host.commercial.FinanceImportService
import app.host.commercial.EzraAriaGrowthPortalService
import app.host.commercial.ExecutiveOperatingSystemService
import app.host.commercial.JunoCommunityPortalService
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.ModelEconomicsService
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenuePortalService
import app.host.conversation.ConversationExecutionService
import app.host.conversation.ConversationService
import app.host.conversation.ConversationTitleService
import app.host.conversation.CustomerExecutiveChatAuthority
import app.host.conversation.DesktopConversationCreation
import app.host.conversation.ExecutiveChatService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.document.ChatDocumentService
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.executive.CanonicalAuthorityGate
import app.host.executive.CanonicalExecutiveRuntimeBootstrapper
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.UnresolvedModelException
import app.host.executive.ColterOperatingService
import app.host.executive.ConductorOperatingEngine
import app.host.executive.CompanyCoordinationService
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.CompanyRealityGate
import app.host.executive.ExecutiveObjectiveExecutionService
import app.host.executive.ExecutiveOutputRetrievalService
import app.host.executive.ExecutiveService
import app.host.executive.KnowledgeGovernanceService
import app.host.executive.LocalObsidianGateway
import app.host.executive.ModelRoutingService
import app.host.executive.PromptAuthorityGate
import app.host.executive.RuntimeCompanyExecutiveSource
import app.host.executive.WorkItemExecutorService
import app.host.governance.DurableStorageService
import app.host.governance.DurableStorageUnavailableException
import app.host.governance.KillSwitchRegistry
import app.host.governance.StorageGovernanceService
import app.host.hq.DefaultExecutiveManifestRegistry
import app.host.hq.FounderSnapshotService
import app.host.hq.HqAccessAuthorizer
import app.host.hq.HqReadService
import app.host.hq.RuntimeFounderSnapshotReadSource
import app.host.license.AccountEntitlementBridge
import app.host.license.CommercialGate
import app.host.mentalthinking.CompactionService
import app.host.mentalthinking.ContextAssemblyService
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PathSecurityService
import app.host.mentalthinking.PermissionService
import app.host.model.DevModelAdapter
import app.host.model.RegistryBackedModelAdapterResolver
import app.host.model.ssrf.SsrfGuard
import app.host.module.CapabilityExecutionService
import app.host.module.CommercialCatalogueService
import app.host.module.ConnectionService
import app.host.module.CustomerModuleProjectionService
import app.host.module.ModuleService
import app.host.module.auth.ConnectorAuthRegistry
import app.host.module.auth.DevReferenceApiKeyAuthAdapter
import app.host.module.auth.DevReferenceAuthAdapter
import app.host.module.auth.Ga4ProviderAuthAdapter
import app.host.module.auth.GitHubProviderAuthAdapter
import app.host.module.auth.GoogleAdsProviderAuthAdapter
import app.host.module.auth.GoogleDriveProviderAuthAdapter
import app.host.module.auth.HubSpotProviderAuthAdapter
import app.host.module.auth.SalesforceProviderAuthAdapter
import app.host.module.auth.StripeProviderAuthAdapter
import app.host.module.auth.TrelloProviderAuthAdapter
import app.host.module.auth.KtorHttpExecutor
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorRegistry
import app.host.module.connector.DevReferenceConnector
import app.host.module.connector.DevReferenceConnectorDefaults
import app.host.module.connector.Ga4Connector
import app.host.module.connector.GitHubConnector
import app.host.module.connector.GoogleAdsConnector
import app.host.module.connector.GoogleDriveConnector
import app.host.module.connector.HubSpotConnector
import app.host.module.connector.JiraConnector
import app.host.module.connector.SalesforceConnector
import app.host.module.connector.SlackConnector
import app.host.module.connector.StripeConnector
import app.host.module.connector.TrelloConnector
import app.host.module.connector.TrustedBaseUrl
import app.host.module.connector.XeroConnector
import app.host.module.connector.KtorSafeHttpClient
import app.host.module.controlplane.AzureControlPlaneClient
import app.host.module.controlplane.CommercialEnforcementConfigurationException
import app.host.module.controlplane.HttpCpBillingClient
import app.host.module.controlplane.LocalDevCloudSecretStore
import app.host.module.controlplane.LocalDevControlPlaneClient
import app.host.module.controlplane.ModuleControlPlaneClient
import app.host.observe.LiveObserveService
import app.host.observe.NettstayConnectorConfig
import app.host.observe.NettstayCredential
import app.host.observe.NettstayObservationToken
import app.host.observe.NettstayObserveConnector
import app.host.observe.NettstayProductionEvidence
import app.host.ops.IncidentService
import app.host.ops.NotificationService
import app.host.ops.OperationalHealthService
import app.host.ops.OperationsQueryService
import app.host.ops.OpsComponentCheckRepository
import app.host.ops.OpsIncidentRepository
import app.host.ops.OpsNotificationRepository
import app.host.ops.OpsReleaseRepository
import app.host.ops.OpsSupportRepository
import app.host.ops.SupportService
import app.host.orchestration.InstructionExecutionService
import app.host.orchestration.OrchestrationService
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.ArtifactRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.ChatDocumentRepository
import app.host.persistence.CommercialDecisionRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.CommitCheckpointRepository
import app.host.persistence.CompactionRecordRepository
import app.host.persistence.CompactionRequestRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ConflictResolutionRepository
import app.host.persistence.ConnectionActionRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.ContextManifestRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.CoordinationTurnRepository
import app.host.persistence.Database
import app.host.persistence.EvaluationRepository
import app.host.persistence.EvidenceRepository
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.HeartbeatRepository
import app.host.persistence.ImprovementRepository
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.KnowledgeBrainRepository
import app.host.persistence.LiveObserveRepository
import app.host.persistence.MentalThinkingConfigRepository
import app.host.persistence.MentalThinkingConflictRepository
import app.host.persistence.MentalThinkingPermissionRepository
import app.host.persistence.MentalThinkingPublicationRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.host.persistence.MentalThinkingReferenceRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModuleRepository
import app.host.persistence.NettstayShadowRepository
import app.host.persistence.OAuthAttemptRepository
import app.host.persistence.OperationRepository
import app.host.persistence.OrchestrationRepository
import app.host.persistence.PromptRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.QuickChatRunRepository
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.ScopeClaimRepository
import app.host.persistence.SessionRepository
import app.host.persistence.SkillAssignmentRepository
import app.host.persistence.SkillRepository
import app.host.persistence.SkillUsageEvidenceRepository
import app.host.persistence.TenantMembershipRepository
import app.host.persistence.TestHistoryRepository
import app.host.persistence.ToolExecutionRepository
import app.host.persistence.UiPreferencesRepository
import app.host.persistence.WorktreeRepository
import app.host.provider.ModelRegistry
import app.host.remote.PairingTokenIssuer
import app.host.remote.RemoteConversationAuthority
import app.host.remote.RemoteConversationAuthorityClient
import app.host.remote.RemoteRuntime
import app.host.remote.ops.RemoteOperationDispatcher
import app.host.search.GlobalSearchService
import app.host.secrets.EnvOrFileSecretProvider
import app.host.search.SearchIndexService
import app.host.security.ApprovalBindingStore
import app.host.security.AuthIdentityProvider
import app.host.security.BuiltinToolSecurityEnvelopes
import app.host.security.CustomerPortalAuthConfig
import app.host.security.DefaultKeychainStore
import app.host.security.DenialOfWalletService
import app.host.security.DeterministicPolicyEngine
import app.host.security.EntraIdConfig
import app.host.security.FounderHqAuthConfig
import app.host.security.FounderHqMembershipConfig
import app.host.security.FounderHqMembershipProvisioner
import app.host.security.HostedIdentityConfigurationException
import app.host.security.InitialOwnerBootstrap
import app.host.security.MultiAgentGuard
import app.host.security.ProductionTenantResolver
import app.host.security.SecurityAuditService
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPlatformService
import app.host.security.TenantIsolationGuard
import app.host.security.ToolSecurityRegistry
import app.host.security.initializeHostedIdentityStore
import app.host.security.requireHostedCustomerPortalIdentityConfiguration
import app.host.seed.DeliveryModuleSeeder
import app.host.seed.LocalAiFirstRunService
import app.host.seed.LocalWorkspaceBootstrap
import app.host.seed.Pack1ModuleSeeder
import app.host.seed.Pack2ModuleSeeder
import app.host.session.ApprovalService
import app.host.session.CommitCheckpointService
import app.host.session.ConflictResolutionService
import app.host.session.GitService
import app.host.session.RepositoryRegistryService
import app.host.session.ScopeClaimService
import app.host.session.SessionService
import app.host.session.ShellExecutionBoundary
import app.host.session.StaleSessionDetector
import app.host.session.ToolRuntime
import app.host.session.WorktreeService
import app.host.shadow.NettstayShadowService
import app.host.shadow.RoutedNettstayShadowProposalProvider
import app.host.skill.ImportExportService
import app.host.skill.ImprovementService
import app.host.skill.SkillService
import app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate
import app.shared.contracts.http.LegacyCompatibilityRuntimeEntitlementGate
import app.shared.contracts.http.RuntimeCommercialAuthorizationGate
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.contracts.http.SorenServiceDeliverableStoredProof
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.ExecutiveManifest
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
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
    /**
     * A set but blank APP_DATA_DIR counts as unset: "  " trims to empty, fails takeIf, and the
     * data folder under the user's home directory is used instead.
     */
    val dataDir: String = System.getenv("APP_DATA_DIR")?.trim()?.takeIf { it.isNotEmpty() }
        ?: File(System.getProperty("user.home"), ".colter/data").path
    /**
     * The SQLite file and the attachment and portal-artifact folders all derive from dataDir, so
     * they move together; dbPath is computed in hosted mode too and still reaches the storage
     * governance and backup services.
     */
    val dbPath: String = File(dataDir, "host.db").path
    /**
     * The same path goes to AttachmentService, StorageGovernanceService and BackupService.
     */
    private val attachmentDir: String = File(dataDir, "attachments").path
    /**
     * Shared by the deliverable, assessment portal and generated report artifact services, which
     * also share one ArtifactRepository.
     */
    private val portalArtifactDir: String = File(dataDir, "portal-artifacts").path
    /**
     * Unlike dataDir, the vault root variable is used as given, without trimming; when it is unset
     * the vault sits inside dataDir.
     */
    private val vaultRoot: File = File(System.getenv("COLTER_VAULT_ROOT") ?: File(dataDir, "vault").path)

    // Hosted mode reaches SQL Server through this JDBC URL; the desktop uses the SQLite file.
    private val jdbcUrl: String = if (hostedMode) {
        // Hosted mode with no URL yields an empty string here instead of failing; both the
        // database initializer and initializeDurableStorage reject that empty value later.
        System.getenv("COLTER_SQL_JDBC_URL")?.trim().orEmpty()
    } else {
        "jdbc:sqlite:" + File(dbPath).absolutePath
    }

    /** Identifies this host process run (health, shell state, diagnostics). */
    val sessionId: String = "host-" + UUID.randomUUID()
    /**
     * Fixed id of the single desktop user; services receive it through `{ localUserId }`
     * suppliers.
     */
    const val localUserId: String = "user-local"
    /**
     * Passed to the policy engine, the hosted HQ authorizer and the customer principal resolver,
     * so all three carry the same policy version.
     */
    const val securityPolicyVersion: String = "sec-1.0"

    @Volatile private var databaseOpened = false

    /**
     * `by lazy` defaults to synchronized mode, so concurrent first readers wait for a single open;
     * if opening throws, nothing is cached, the next read tries again, and databaseOpened stays
     * false meanwhile.
     */
    val database: Database by lazy {
        val db = if (hostedMode) {
            // A missing URL raises IllegalStateException here, not SQLException, so
            // initializeDurableStorage tests the URL itself before it reads this property.
            check(jdbcUrl.isNotEmpty()) { "COLTER_SQL_JDBC_URL is required in hosted mode" }
            Database.hosted(jdbcUrl)
        } else {
            Database.open(dbPath)
        }
        // The desktop's single local workspace and user, and its first model source, are seeded on open.
        if (!hostedMode) LocalWorkspaceBootstrap.initialize(db, localUserId, dataDir)
        databaseOpened = true
        db
    }

    /** True once the process is up and its database is open. */
    fun isReady(): Boolean = databaseOpened

    // Repositories
    val conversationRepository: ConversationRepository by lazy { ConversationRepository(database) }
    val agentRunRepository: AgentRunRepository by lazy { AgentRunRepository(database) }
    val agentDefinitionRepository: AgentDefinitionRepository by lazy { AgentDefinitionRepository(database) }
    val providerRepository: ProviderRepository by lazy { ProviderRepository(database) }
    val modelAssignmentRepository: ModelAssignmentRepository by lazy { ModelAssignmentRepository(database) }
    val testHistoryRepository: TestHistoryRepository by lazy { TestHistoryRepository(database) }
    val skillRepository: SkillRepository by lazy { SkillRepository(database) }
    val moduleRepository: ModuleRepository by lazy { ModuleRepository(database) }
    val connectionRepository: ConnectionRepository by lazy { ConnectionRepository(database) }
    val executiveRepository: ExecutiveRepository by lazy { ExecutiveRepository(database) }
    val companyCoordinationRepository: CompanyCoordinationRepository by lazy { CompanyCoordinationRepository(database) }
    val remoteConversationRepository: RemoteConversationRepository by lazy { RemoteConversationRepository(database) }
    /**
     * The preferences file is given as a supplier, so its path under dataDir is resolved only when
     * the repository asks for it.
     */
    internal val uiPreferencesRepository: UiPreferencesRepository by lazy {
        UiPreferencesRepository(database) { File(dataDir, "ui-preferences.json") }
    }
    /**
     * Private repositories like this one are shared among the services below and cannot be reached
     * from outside this object.
     */
    private val attachmentRepository by lazy { AttachmentRepository(database) }
    private val commercialRepository by lazy { CommercialRepository(database) }
    val worktreeRepository: WorktreeRepository by lazy { WorktreeRepository(database) }
    val repositoryRegistryRepository: RepositoryRegistryRepository by lazy { RepositoryRegistryRepository(database) }
    /**
     * The same scope-claim repository backs WorktreeService, ScopeClaimService and
     * ConflictResolutionService, so a claim written through one is read by the others.
     */
    val scopeClaimRepository: ScopeClaimRepository by lazy { ScopeClaimRepository(database) }
    // Work that was running when the host stopped is marked interrupted when its owner is first created.
    private val sessionRepository by lazy { SessionRepository(database).also { it.recoverOnRestart() } }
    /**
     * Shared by the orchestration service and both parts of instruction execution.
     */
    private val instructionRepository by lazy { InstructionRepository(database) }
    private val orchestrationRepository by lazy { OrchestrationRepository(database) }
    private val commitCheckpointRepository by lazy { CommitCheckpointRepository(database) }
    /**
     * Shared by mental thinking, context assembly and global search.
     */
    private val mentalThinkingRecordRepository by lazy { MentalThinkingRecordRepository(database) }
    /**
     * Context assembly and compaction both read and move the active context pointer through this
     * one repository.
     */
    private val activeContextPointerRepository by lazy { ActiveContextPointerRepository(database) }
    val executiveOperatingModeRepository: ExecutiveOperatingModeRepository by lazy { ExecutiveOperatingModeRepository(database) }
    /**
     * Read by the production tenant resolver and by hosted founder HQ membership provisioning.
     */
    private val tenantMembershipRepository by lazy { TenantMembershipRepository(database) }
    /**
     * Quick chat runs are read by QuickChatResponseRuntime and ChatDocumentService, both through
     * this instance.
     */
    private val quickChatRunRepository by lazy { QuickChatRunRepository(database) }

    // Realtime, credentials, shell
    val broadcaster: RealtimeBroadcaster by lazy { RealtimeBroadcaster() }
    /**
     * The keychain store is shared by account sign-in, model providers, connections, the cloud
     * secret store, the offline lease store and the remote runtime.
     */
    val credentialStore: DefaultKeychainStore by lazy { DefaultKeychainStore() }
    /**
     * Git operations run through this shell boundary, and both report through the same
     * broadcaster.
     */
    val shellBoundary: ShellExecutionBoundary by lazy { ShellExecutionBoundary(broadcaster) }
    private val gitService by lazy { GitService(shellBoundary, broadcaster) }
    /**
     * SsrfGuard and TenantIsolationGuard are singleton objects, so these two properties are plain
     * references set when HostRuntime itself initialises, not lazily.
     */
    val ssrfGuard: SsrfGuard = SsrfGuard
    val tenantIsolationGuard: TenantIsolationGuard = TenantIsolationGuard
    /**
     * The builtin tool envelopes are registered as the registry is created, before instruction
     * execution or any other caller can look one up.
     */
    val toolSecurityRegistry: ToolSecurityRegistry by lazy { ToolSecurityRegistry().apply { registerAll(BuiltinToolSecurityEnvelopes.all()) } }

    // Security
    val securityAuditService: SecurityAuditService by lazy { SecurityAuditService(database) }
    /**
     * One kill-switch registry over its database table is shared by HQ reads, incidents, health,
     * the shadow service and the conductor.
     */
    val killSwitchRegistry: KillSwitchRegistry by lazy { KillSwitchRegistry(KillSwitchRepository(database)) }
    val deterministicPolicyEngine: DeterministicPolicyEngine by lazy {
        // Approval bindings persist in the database; the freeze checker is a new HostFreezeChecker
        // made when this engine is built.
        DeterministicPolicyEngine(ApprovalBindingStore(database), securityPolicyVersion, freezeChecker = HostFreezeChecker())
    }
    /**
     * Wraps the same policy engine; orchestration receives this guard.
     */
    val multiAgentGuard: MultiAgentGuard by lazy { MultiAgentGuard(deterministicPolicyEngine) }
    val productionTenantResolver: ProductionTenantResolver by lazy { ProductionTenantResolver(tenantMembershipRepository) }
    /**
     * Built with an empty map and the default configuration; the one instance is shared by agent
     * responses, HQ reads, operational health and operations queries.
     */
    private val denialOfWalletService by lazy {
        DenialOfWalletService(emptyMap(), DenialOfWalletService.DoWConfig())
    }
    /**
     * Each of these three providers is null when its Entra ID settings are absent, since fromEnv
     * then returns null and let skips construction.
     */
    val authIdentityProvider: AuthIdentityProvider? by lazy { EntraIdConfig.fromEnv()?.let(::AuthIdentityProvider) }
    val customerPortalIdentityProvider: AuthIdentityProvider? by lazy {
        EntraIdConfig.fromCustomerPortalEnv()?.let(::AuthIdentityProvider)
    }
    val staffControlPlaneIdentityProvider: AuthIdentityProvider? by lazy {
        EntraIdConfig.fromStaffControlPlaneEnv()?.let(::AuthIdentityProvider)
    }
    /**
     * Null when the matching environment settings are missing, as is the customer portal config
     * below; callers must handle the unconfigured case.
     */
    val founderHqAuthConfig: FounderHqAuthConfig? by lazy { FounderHqAuthConfig.fromEnv() }
    val customerPortalAuthConfig: CustomerPortalAuthConfig? by lazy { CustomerPortalAuthConfig.fromEnv() }
    /**
     * Hosted HQ access is resolved through tenant membership with auditing and the policy version;
     * the desktop uses the local authorizer, which takes neither.
     */
    val hqAccessAuthorizer: HqAccessAuthorizer by lazy {
        if (hostedMode) {
            HqAccessAuthorizer.hosted(productionTenantResolver, audit = securityAuditService, policyVersion = securityPolicyVersion)
        } else {
            HqAccessAuthorizer.local()
        }
    }
    // The hosted runtime serves the customer portal only; the desktop keeps its local entitlement checks.
    val entitlementGate: RuntimeEntitlementGate by lazy {
        if (hostedMode) CustomerPortalOnlyRuntimeEntitlementGate() else LegacyCompatibilityRuntimeEntitlementGate()
    }

    // Account
    private val httpExecutor by lazy { KtorHttpExecutor() }
    /**
     * Adoption depends on backupService, so reading this property also builds backup and storage
     * governance.
     */
    val adoptionService: AdoptionService by lazy { AdoptionService(database, backupService) }
    /**
     * Hosted runs keep portal session anchors in the database and get no adopter, the desktop the
     * reverse; the tenant id is a lambda, so moduleService and its seeding are built only when the
     * coordinator first asks for it.
     */
    val accountAuthCoordinator: AccountAuthCoordinator by lazy {
        AccountAuthCoordinator(
            config = EntraHostConfig.fromEnv(),
            httpExecutor = httpExecutor,
            credentials = credentialStore,
            hostedMode = hostedMode,
            adopter = if (hostedMode) null else adoptionService,
            localTenantId = { moduleService.ensureDefaultTenant().id },
            hostedPortalAnchors = if (hostedMode) HostedAssessmentPortalSessionAnchorRepository(database) else null,
        )
    }
    /**
     * verifiedLicenseExpiresAtMillis yields the licence claims' grace-until time only while the
     * commercial gate allows execution, and null otherwise; it is evaluated on each call, not when
     * the resolver is built.
     */
    val nativeCustomerPrincipalResolver: NativeCustomerPrincipalResolver by lazy {
        NativeCustomerPrincipalResolver(
            CustomerExecutiveChatAuthority(accountAuthCoordinator),
            SessionGenerationSource(accountAuthCoordinator),
            securityAuditService,
            securityPolicyVersion,
            offlineLeaseStore = if (hostedMode) null else {
                // The desktop keeps its offline authority lease in a JSON file under dataDir,
                // together with the keychain store; hosted mode passes null and keeps no lease.
                OfflineCustomerAuthorityLeaseStore(File(dataDir, "offline-customer-authority-lease.json"), credentialStore)
            },
            hostedMode = { hostedMode },
            verifiedLicenseExpiresAtMillis = {
                commercialGate.currentState().takeIf { it.commercialExecutionAllowed }?.claims?.graceUntilMillis
            },
        )
    }
    /**
     * Handed to the first-run service below; this one instance is what that service uses.
     */
    val enterpriseQwenProcessSupervisor: EnterpriseQwenProcessSupervisor by lazy { EnterpriseQwenProcessSupervisor() }

    // Models and providers
    val modelRegistry: ModelRegistry by lazy {
        ModelRegistry(
            database,
            providerRepository,
            modelAssignmentRepository,
            HostModelProviderFactory(credentialStore, !hostedMode),
            { agentId -> agentDefinitionRepository.profile(agentId)?.models },
        )
    }
    /**
     * Executive work items reach models through this resolver, which is backed by the same
     * registry as chat.
     */
    val executiveModelAdapterResolver: RegistryBackedModelAdapterResolver by lazy { RegistryBackedModelAdapterResolver(modelRegistry) }
    /**
     * First-run setup writes providers and model assignments, using the supervisor and reporting
     * through the broadcaster.
     */
    val localAiFirstRunService: LocalAiFirstRunService by lazy {
        LocalAiFirstRunService(providerRepository, modelAssignmentRepository, enterpriseQwenProcessSupervisor, broadcaster)
    }

    // Conversations, agents, attachments
    val conversationService: ConversationService by lazy {
        // The user is supplied as a constant lambda; remote conversation records are passed in
        // alongside the local ones.
        ConversationService(
            database, conversationRepository, broadcaster, modelRegistry, modelAssignmentRepository,
            remoteConversationRepository, { localUserId },
        )
    }
    /**
     * Private; both response runtimes reach it through their own title Ref wrappers.
     */
    private val conversationTitleService by lazy { ConversationTitleService(database, conversationRepository, { localUserId }) }
    val attachmentService: AttachmentService by lazy {
        // Attachment files go under attachmentDir; the grounding service below reads attachment
        // text through this service.
        AttachmentService(attachmentRepository, conversationRepository, broadcaster, attachmentDir, { localUserId })
    }
    /**
     * One grounding instance feeds both the agent and the quick chat runtimes.
     */
    private val attachmentGrounding by lazy { LocalTextAttachmentGroundingService(attachmentService) }
    /**
     * recoverInterruptedRuns runs once, inside the initializer, so runs left unfinished by a
     * previous process are handled on the first read of this property, not at process start.
     */
    internal val agentResponseRuntime: AgentResponseRuntime by lazy {
        AgentResponseRuntime(
            conversationRepository,
            agentRunRepository,
            broadcaster,
            DevModelAdapter(),
            { localUserId },
            AgentResponseModelResolver,
            denialOfWalletService,
            ConversationTenantResolver(),
            CoordinationTurnRepository(database),
            AgentConversationTitleRef(conversationTitleService),
            attachmentGrounding,
        ).also { it.recoverInterruptedRuns() }
    }
    val quickChatResponseRuntime: QuickChatResponseRuntime by lazy {
        QuickChatResponseRuntime(
            database, conversationRepository, quickChatRunRepository, modelRegistry, broadcaster, { localUserId },
            QuickChatTitleRef(conversationTitleService), attachmentGrounding, ::providerEndpoint,
        )
    }
    // The endpoint a provider's requests go to; in-process providers have none and count as local.
    private fun providerEndpoint(providerId: String): String =
        providerRepository.provider(providerId)?.endpoint?.takeIf { it.isNotBlank() } ?: "local://$providerId"

    /**
     * Authority comes from a CustomerExecutiveChatAuthority around the account coordinator; this
     * is a separate instance from the one inside the principal resolver.
     */
    val executiveChatService: ExecutiveChatService by lazy {
        ExecutiveChatService(
            database, conversationRepository, ExecutiveChatJoinRepository(database),
            CustomerExecutiveChatAuthority(accountAuthCoordinator), { localUserId },
        )
    }
    // CALDER's synthetic financial development track in a Quick Chat; each call is checked against
    // the conversation's executive admission, and refused while a response runs there.
    val calderDevelopmentNativeBridge: CalderDevelopmentNativeBridge by lazy {
        // This builds a second ExecutiveChatJoinRepository over the same database as executive
        // chat's, and passes executiveChatService in as well.
        CalderDevelopmentNativeBridge(
            database, conversationRepository, ExecutiveChatJoinRepository(database), executiveChatService, broadcaster,
            { localUserId }, { quickChatResponseRuntime.activeRun(it) != null },
        )
    }
    /**
     * The host id and workspace id are lambdas, so remoteRuntime, and with it the remote authority
     * setup, is built only when conversation creation first reads the host id.
     */
    val desktopConversationCreation: DesktopConversationCreation by lazy {
        DesktopConversationCreation(
            conversationService,
            remoteConversationRepository,
            AccountProfileRef(accountAuthCoordinator),
            WorkspaceRef(accountAuthCoordinator),
            DesktopSessionGenerationRef(accountAuthCoordinator),
            DesktopSessionCurrentRef(accountAuthCoordinator),
            { remoteRuntime.hostId },
            { conversationRepository.workspaceId() },
        )
    }
    val chatDocumentService: ChatDocumentService by lazy {
        // Documents draw on quick chat and agent run records as well as their own repository.
        ChatDocumentService(ChatDocumentRepository(database), conversationRepository, quickChatRunRepository, agentRunRepository) { localUserId }
    }
    val agentService: AgentService by lazy {
        // The workspace id is supplied as a trailing lambda and read on demand from the
        // conversation repository.
        AgentService(
            agentDefinitionRepository, agentRunRepository, modelRegistry, modelAssignmentRepository,
            testHistoryRepository, broadcaster,
        ) { conversationRepository.workspaceId() }
    }

    // Skills
    val skillService: SkillService by lazy {
        // The agent profile lookup may return null; skill assignments, usage evidence,
        // improvements and evaluations each get their own repository here.
        SkillService(
            skillRepository,
            SkillAssignmentRepository(database),
            SkillUsageEvidenceRepository(database),
            ImprovementRepository(database),
            EvaluationRepository(database),
            modelRegistry,
            { agentId -> agentDefinitionRepository.profile(agentId) },
            { conversationRepository.workspaceId() },
        )
    }
    /**
     * Improvement work goes through skillService and not through repositories of its own.
     */
    val improvementService: ImprovementService by lazy { ImprovementService(skillService) }
    /**
     * Receives only the skill repository and the workspace lambda, not SkillService.
     */
    val importExportService: ImportExportService by lazy { ImportExportService(skillRepository) { conversationRepository.workspaceId() } }

    // Orchestration and sessions
    val approvalService: ApprovalService by lazy { ApprovalService(ApprovalRequestRepository(database), broadcaster) }
    val orchestrationService: OrchestrationService by lazy {
        // executionBacked reports an instruction as belonging to the execution plane when an
        // execution record exists for it; as a lambda it leaves instructionExecutionService
        // unbuilt until orchestration first asks.
        OrchestrationService(
            instructionRepository, orchestrationRepository, agentRunRepository, agentDefinitionRepository,
            conversationRepository, broadcaster, agentResponseRuntime, { localUserId }, multiAgentGuard,
            // An instruction with an execution admission belongs to the durable execution plane.
            executionBacked = { instructionExecutionService.executions.find(it) != null },
        )
    }
    val repositoryRegistryService: RepositoryRegistryService by lazy { RepositoryRegistryService(repositoryRegistryRepository, broadcaster) }
    val sessionService: SessionService by lazy { SessionService(sessionRepository, broadcaster) }
    val worktreeService: WorktreeService by lazy {
        WorktreeService(worktreeRepository, repositoryRegistryRepository, scopeClaimRepository, broadcaster)
    }
    val scopeClaimService: ScopeClaimService by lazy { ScopeClaimService(scopeClaimRepository, broadcaster) }
    /**
     * Tool executions are recorded in their own table; instruction execution runs tools through
     * this runtime.
     */
    val toolRuntime: ToolRuntime by lazy { ToolRuntime(ToolExecutionRepository(database), broadcaster) }
    val commitCheckpointService: CommitCheckpointService by lazy {
        // A checkpoint involves the worktree record, an approval and git, and this one service
        // holds all three.
        CommitCheckpointService(commitCheckpointRepository, worktreeRepository, approvalService, gitService, broadcaster)
    }
    val conflictResolutionService: ConflictResolutionService by lazy {
        // Conflict records and scope claims are read together here, with the claim repository
        // shared with worktrees.
        ConflictResolutionService(ConflictResolutionRepository(database), scopeClaimRepository, broadcaster)
    }
    val staleSessionDetector: StaleSessionDetector by lazy {
        // Staleness is judged from heartbeats and reported through sessionService.
        StaleSessionDetector(HeartbeatRepository(database), sessionService, broadcaster)
    }
    /**
     * The repository's recover() runs before the service is built, so recovered records are in
     * place for its first call; the personal-scope lambda ignores its second argument and treats a
     * conversation as personal exactly when no remote scope is stored for it.
     */
    val instructionExecutionService: InstructionExecutionService by lazy {
        InstructionExecutionService(
            InstructionExecutionRepository(
                database, instructionRepository, agentRunRepository, sessionRepository, agentDefinitionRepository, worktreeRepository,
            ).also { it.recover() },
            instructionRepository,
            conversationRepository,
            agentDefinitionRepository,
            agentRunRepository,
            worktreeRepository,
            repositoryRegistryRepository,
            agentResponseRuntime,
            modelRegistry,
            skillService,
            toolRuntime,
            toolSecurityRegistry,
            gitService,
            broadcaster,
            PersonalWorkspaceReadAuthorityLoader(),
            InstructionSessionCurrentRef(accountAuthCoordinator),
            // Conversations bound to a customer company are not personal.
            { conversationId, _ -> remoteConversationRepository.scope(conversationId) == null },
            { localUserId },
        )
    }

    // Mental thinking
    val mentalThinkingService: MentalThinkingService by lazy {
        // Mental thinking gets its own config, reference, conflict and publication repositories
        // and a new PathSecurityService, while sharing the record repository.
        MentalThinkingService(
            database,
            MentalThinkingConfigRepository(database),
            mentalThinkingRecordRepository,
            MentalThinkingReferenceRepository(database),
            MentalThinkingConflictRepository(database),
            MentalThinkingPublicationRepository(database),
            PathSecurityService(),
            broadcaster,
        )
    }
    val contextAssemblyService: ContextAssemblyService by lazy {
        // Workspace ownership is checked through a method reference on moduleRepository, evaluated
        // on each call.
        ContextAssemblyService(ContextManifestRepository(database), mentalThinkingRecordRepository, activeContextPointerRepository, broadcaster, moduleRepository::workspaceOwnedByAnyTenantKey)
    }
    val compactionService: CompactionService by lazy {
        CompactionService(CompactionRequestRepository(database), CompactionRecordRepository(database), activeContextPointerRepository, broadcaster)
    }
    /**
     * Permissions live in a repository that is built here and reachable only through this service.
     */
    val permissionService: PermissionService by lazy { PermissionService(MentalThinkingPermissionRepository(database)) }

    // Search and storage
    val searchIndexService: SearchIndexService by lazy { SearchIndexService(database) }
    /**
     * Reads eight repositories directly, not through their services; reading it builds
     * sessionRepository, whose restart recovery then runs.
     */
    val globalSearchService: GlobalSearchService by lazy {
        GlobalSearchService(
            conversationRepository, agentDefinitionRepository, skillRepository, sessionRepository, worktreeRepository,
            orchestrationRepository, mentalThinkingRecordRepository, commitCheckpointRepository,
        )
    }
    val storageGovernanceService: StorageGovernanceService by lazy {
        // Governance gets both the attachment folder and the database file path, next to the data
        // directory that holds them.
        StorageGovernanceService(database, attachmentRepository, providerRepository, dataDir, attachmentDir, dbPath)
    }
    /**
     * Backups cover the same data directory, database path and attachment folder, with storage
     * governance as a collaborator.
     */
    val backupService: BackupService by lazy { BackupService(database, storageGovernanceService, dataDir, dbPath, attachmentDir) }
    /**
     * required is true only in hosted mode, so the desktop's status never marks storage as
     * required.
     */
    val durableStorageService: DurableStorageService by lazy { DurableStorageService(File(dataDir), required = hostedMode) }

    /** Hosted start-up: the durable data directory and the database must both answer. */
    fun initializeDurableStorage() {
        // Tested first so an unset URL reports HOSTED_DATABASE_NOT_CONFIGURED, not the
        // IllegalStateException from the database initializer.
        if (hostedMode && jdbcUrl.isEmpty()) {
            throw DurableStorageUnavailableException("HOSTED_DATABASE_NOT_CONFIGURED", "COLTER_SQL_JDBC_URL is not set")
        }
        // On the desktop required is false, so this step passes whatever ready reports.
        val storage = durableStorageService.status()
        if (storage.required && !storage.ready) {
            // Falls back to a generic code when status gives no failure code.
            throw DurableStorageUnavailableException(storage.failureCode ?: "DURABLE_STORAGE_UNAVAILABLE", "Required durable storage is unavailable")
        }
        // Reading the property forces the lazy open now, at start-up; only SQLException is
        // converted, and any other exception reaches the caller unchanged.
        try {
            database
        } catch (failure: SQLException) {
            // The message holds only the SQL state, vendor code and any rejected client address,
            // while the original exception stays attached as the cause.
            throw DurableStorageUnavailableException(
                "HOSTED_DATABASE_UNAVAILABLE", "Hosted database is unavailable: ${safeHostedSqlFailureDetail(failure)}", failure,
            )
        }
    }

    /**
     * Queries the storage status again on every call, so it can change during the process's life.
     */
    fun isDurableStorageReady(): Boolean = durableStorageService.status().ready

    // Modules, connections, commercial
    // The catalogue publishes the pre-built modules and their free offers when it is set up; each seeder
    // checks what exists first, so a restart adds nothing twice.
    val moduleService: ModuleService by lazy {
        // Seeders run in the order Pack1, Pack2, Delivery inside the initializer, and reading
        // commercialCatalogueService there builds the catalogue first; a seeding failure leaves
        // moduleService uninitialised, to be retried on the next read.
        ModuleService(moduleRepository, broadcaster) { conversationRepository.workspaceId() }.also { modules ->
            Pack1ModuleSeeder.seed(modules, commercialCatalogueService)
            Pack2ModuleSeeder.seed(modules, commercialCatalogueService)
            DeliveryModuleSeeder.seed(modules, commercialCatalogueService)
        }
    }
    val commercialCatalogueService: CommercialCatalogueService by lazy {
        // The catalogue shares the module and commercial repositories used by the projection and
        // entitlement services.
        CommercialCatalogueService(moduleRepository, commercialRepository, broadcaster)
    }
    private val connectorRegistry by lazy {
        // Eleven connectors are registered in both modes; the development reference connector
        // makes twelve on the desktop.
        ConnectorRegistry().apply {
            listOf(
                TrelloConnector(), GitHubConnector(), HubSpotConnector(), SalesforceConnector(), JiraConnector(),
                GoogleAdsConnector(), Ga4Connector(), GoogleDriveConnector(), SlackConnector(), StripeConnector(), XeroConnector(),
            ).forEach(::register)
            // The demo CRM reference connector is a development fixture, kept off hosted runtimes.
            if (!hostedMode) register(DevReferenceConnector())
        }
    }

    // Where each connector's requests may go: its trusted base URL, and the host suffixes a
    // per-tenant override (Salesforce instance, Jira site) must stay within.
    private val trustedBases: Map<String, TrustedBaseUrl> = mapOf(
        TrelloConnector.TRUSTED_BASE_KEY to TrustedBaseUrl("https://api.trello.com/1/", allowPrivate = false),
        GitHubConnector.TRUSTED_BASE_KEY to TrustedBaseUrl("https://api.github.com/", allowPrivate = false),
        HubSpotConnector.TRUSTED_BASE_KEY to TrustedBaseUrl("https://api.hubapi.com/", allowPrivate = false),
        SalesforceConnector.TRUSTED_BASE_KEY to
            TrustedBaseUrl("https://login.salesforce.com/", allowPrivate = false, allowedHostSuffixes = listOf("salesforce.com", "force.com")),
        JiraConnector.TRUSTED_BASE_KEY to
            TrustedBaseUrl("https://api.atlassian.com/", allowPrivate = false, allowedHostSuffixes = listOf("atlassian.net")),
        GoogleAdsConnector.TRUSTED_BASE_KEY to TrustedBaseUrl("https://googleads.googleapis.com/", allowPrivate = false),
        Ga4Connector.ADMIN_TRUSTED_BASE_KEY to TrustedBaseUrl("https://analyticsadmin.googleapis.com/", allowPrivate = false),
        Ga4Connector.DATA_TRUSTED_BASE_KEY to TrustedBaseUrl("https://analyticsdata.googleapis.com/", allowPrivate = false),
        GoogleDriveConnector.TRUSTED_BASE_KEY to TrustedBaseUrl(GoogleDriveConnector.DEFAULT_BASE_URL, allowPrivate = false),
        SlackConnector.TRUSTED_BASE_KEY to TrustedBaseUrl(SlackConnector.DEFAULT_BASE_URL, allowPrivate = false),
        StripeConnector.TRUSTED_BASE_KEY to TrustedBaseUrl(StripeConnector.DEFAULT_BASE_URL, allowPrivate = false),
        XeroConnector.TRUSTED_BASE_KEY to TrustedBaseUrl(XeroConnector.DEFAULT_BASE_URL, allowPrivate = false),
    )
    /**
     * Built over the keychain store in both modes; connections and capability execution share this
     * one instance.
     */
    private val cloudSecretStore by lazy { LocalDevCloudSecretStore(credentialStore) }
    // OAuth providers are offered only when their client registration is configured.
    private val connectorAuthRegistry by lazy {
        // Trello and Stripe adapters are registered unconditionally; for the others a missing
        // client id skips registration, while a missing secret becomes an empty string.
        ConnectorAuthRegistry().apply {
            // A set but blank variable counts as unset, so a client id of "  " registers nothing.
            fun env(name: String) = System.getenv(name)?.trim()?.takeIf { it.isNotEmpty() }
            register(TrelloProviderAuthAdapter(httpExecutor))
            register(StripeProviderAuthAdapter(httpExecutor))
            env("GITHUB_CLIENT_ID")?.let { id -> register(GitHubProviderAuthAdapter(httpExecutor, id, env("GITHUB_CLIENT_SECRET").orEmpty())) }
            env("HUBSPOT_CLIENT_ID")?.let { id -> register(HubSpotProviderAuthAdapter(httpExecutor, id, env("HUBSPOT_CLIENT_SECRET").orEmpty())) }
            env("SALESFORCE_CLIENT_ID")?.let { id ->
                register(SalesforceProviderAuthAdapter(httpExecutor, id, env("SALESFORCE_CLIENT_SECRET").orEmpty()))
            }
            // One Google client id and secret feed three adapters, Drive, GA4 and Ads, so setting
            // it enables all three together.
            env("GOOGLE_CLIENT_ID")?.let { id ->
                val secret = env("GOOGLE_CLIENT_SECRET").orEmpty()
                register(GoogleDriveProviderAuthAdapter(httpExecutor, id, secret))
                register(Ga4ProviderAuthAdapter(httpExecutor, id, secret))
                register(GoogleAdsProviderAuthAdapter(httpExecutor, id, secret))
            }
            // These dev adapters match the desktop-only dev reference connector registered above.
            if (!hostedMode) {
                register(DevReferenceAuthAdapter(DevReferenceConnectorDefaults.MODULE_KEY))
                register(DevReferenceApiKeyAuthAdapter())
            }
        }
    }
    val providerAuthService: ProviderAuthService by lazy {
        // OAuth attempts are stored in the database, and credentials obtained through them go to
        // the keychain store.
        ProviderAuthService(OAuthAttemptRepository(database), credentialStore, connectorAuthRegistry)
    }
    val connectionService: ConnectionService by lazy {
        // Connections use both the auth service and the adapter registry, plus both secret stores.
        ConnectionService(
            connectionRepository, moduleRepository, ConnectionActionRepository(database), providerAuthService,
            connectorAuthRegistry, credentialStore, cloudSecretStore,
        )
    }
    val controlPlaneClient: ModuleControlPlaneClient by lazy {
        // When the Entra host config is missing, the hosted client receives a null base URL.
        if (hostedMode) AzureControlPlaneClient(EntraHostConfig.fromEnv()?.cpBaseUrl) else LocalDevControlPlaneClient()
    }
    // The billing client needs a control-plane credential, which no part of the host offers yet, so
    // HQ billing reports the control plane as not configured.
    val cpBillingClient: HttpCpBillingClient? = null
    /**
     * Outbound calls use an HTTP client built from the base URL map above; reconcileEntitlements
     * is a lambda, so accountEntitlementBridge and the commercial gate are built only when
     * reconciliation first runs.
     */
    internal val capabilityExecutionService: CapabilityExecutionService by lazy {
        CapabilityExecutionService(
            moduleRepository,
            connectionService,
            cloudSecretStore,
            connectorRegistry,
            approvalService,
            OperationRepository(database),
            EvidenceRepository(database),
            broadcaster,
            KtorSafeHttpClient(trustedBases),
            providerAuthService,
            entitlementGate,
            reconcileEntitlements = { tenantId -> accountEntitlementBridge.reconcile(tenantId) },
        )
    }
    val customerModuleProjectionService: CustomerModuleProjectionService by lazy {
        // Projects modules for customers using the catalogue, connections and the adapter
        // registry, so it reflects which OAuth providers were configured.
        CustomerModuleProjectionService(moduleRepository, commercialRepository, connectionRepository, commercialCatalogueService, connectorAuthRegistry)
    }
    // The licence issuer's public key is not part of this build, so the gate refuses every licence
    // (LICENSE_KEY_MISSING) whatever the data directory's license.json holds.
    private val commercialGate by lazy {
        // The second lambda returns license.json's text when it exists as a regular file and null
        // otherwise; it reads the file each time the gate invokes it.
        CommercialGate(
            { null },
            { File(dataDir, "license.json").takeIf { it.isFile }?.readText() },
        )
    }
    val accountEntitlementBridge: AccountEntitlementBridge by lazy {
        // The bridge maps accounts through an adoption Ref, so reading it also builds
        // adoptionService and the backup chain.
        AccountEntitlementBridge(
            commercialGate,
            moduleRepository,
            commercialRepository,
            commercialCatalogueService,
            AdoptionServiceMappingRef(adoptionService),
        )
    }

    // Executives and HQ
    private val obsidianGateway by lazy { LocalObsidianGateway(vaultRoot) }
    /**
     * Used only by knowledge governance below.
     */
    private val knowledgeBrainRepository by lazy { KnowledgeBrainRepository(database) }
    val executiveService: ExecutiveService by lazy {
        // recoverOnRestart runs once inside the initializer, on the first read of this property.
        ExecutiveService(obsidianGateway, executiveRepository).also { it.recoverOnRestart() }
    }
    val knowledgeGovernanceService: KnowledgeGovernanceService by lazy {
        // Governance reads the same vault gateway and executive repository as ExecutiveService.
        KnowledgeGovernanceService(obsidianGateway, executiveRepository, knowledgeBrainRepository)
    }
    val companyCoordinationService: CompanyCoordinationService by lazy {
        // The reality gate combines a canonical authority gate and a prompt authority gate, both
        // reading the vault gateway.
        CompanyCoordinationService(
            executiveService,
            knowledgeGovernanceService,
            // The canonical prompt chain currently sits at Prompt 44 (the first one not completed).
            CompanyRealityGate(CanonicalAuthorityGate(obsidianGateway), PromptAuthorityGate(PromptRepository(database), obsidianGateway), obsidianGateway, 44),
            obsidianGateway,
            companyCoordinationRepository,
            executiveRepository,
        )
    }
    /**
     * The routing service receives this runtime object itself; the operating service and the
     * shadow proposal provider share it.
     */
    private val modelRoutingService by lazy { ModelRoutingService(ManifestForRef(this)) }
    val colterOperatingService: ColterOperatingService by lazy {
        ColterOperatingService(companyCoordinationService, executiveRepository, companyCoordinationRepository, modelRoutingService)
    }
    val executiveRuntimeBootstrapper: CanonicalExecutiveRuntimeBootstrapper by lazy {
        // The bootstrapper shares the vault gateway, executiveService and repository, so it sees
        // executives recovered on restart.
        CanonicalExecutiveRuntimeBootstrapper(obsidianGateway, executiveService, executiveRepository)
    }
    val workItemExecutorService: WorkItemExecutorService by lazy {
        // Work items reach models through the registry-backed resolver and can raise approvals.
        WorkItemExecutorService(executiveRepository, WorkItemModelAdapterRef(executiveModelAdapterResolver), approvalService)
    }
    val executiveObjectiveExecutionService: ExecutiveObjectiveExecutionService by lazy {
        // Objective execution hands work to the work item executor above.
        ExecutiveObjectiveExecutionService(executiveRepository, workItemExecutorService)
    }
    private val executiveManifestRegistry by lazy {
        // Three maps keyed by manifest id are built from the same definitions; associate keeps the
        // last entry when two definitions share an id.
        val definitions = CanonicalExecutiveRuntimeRegistry.definitions
        DefaultExecutiveManifestRegistry(
            definitions.associate { it.manifest.id to it.manifest },
            definitions.associate { it.manifest.id to it.charter },
            definitions.associate { it.manifest.id to it.authorityPolicy },
            CanonicalExecutiveCatalogue.roster,
        )
    }
    val hqReadService: HqReadService by lazy {
        // excludeDevelopmentFixtures is true in hosted mode; the service also gets the connector
        // registry, which only the desktop extends with the dev connector.
        HqReadService(
            database, approvalService, killSwitchRegistry, securityAuditService, denialOfWalletService, connectionService,
            connectorRegistry, knowledgeGovernanceService, executiveManifestRegistry, executiveOperatingModeRepository,
            excludeDevelopmentFixtures = hostedMode,
        )
    }
    val founderSnapshotService: FounderSnapshotService by lazy {
        // The snapshot source reads observation history through a function reference plus shadow,
        // finance, economics and baseline services, so reading this property builds all of them.
        FounderSnapshotService(
            RuntimeFounderSnapshotReadSource(
                liveObserveService,
                nettstayShadowService,
                knowledgeGovernanceService,
                companyFactRepository,
                CommercialDecisionRepository(database),
                modelEconomicsService,
                financeImportService,
                calderBaselineAnalysisService,
                ExecutiveOutputRetrievalService(liveObserveService::history),
            ),
        )
    }
    // Nettstay is observed with the operator's proof credential or observation token, when set.
    val liveObserveService: LiveObserveService by lazy {
        // Credential and token are read independently, so either can be absent.
        val credential = NettstayCredential.fromEnvironment()
        val token = NettstayObservationToken.fromEnvironment()
        // The expected tenant id is read only with a credential and the evidence ref only with a
        // token, each staying null otherwise; the Ktor client on the OkHttp engine is created for
        // this connector alone.
        val source = NettstayObserveConnector(
            HttpClient(OkHttp),
            NettstayConnectorConfig(
                credential = credential,
                expectedAuthenticatedTenantId = credential?.let { System.getenv("COLTER_NETTSTAY_TENANT_ID")?.trim() },
                observationToken = token,
                companyObservationEvidenceRef = token?.let { NettstayProductionEvidence.fromEnvironment().productionEvidenceRef },
            ),
        )
        // Observations are stored in their own repository and checked against operating modes and
        // knowledge governance.
        LiveObserveService(source, LiveObserveRepository(database), executiveOperatingModeRepository, knowledgeGovernanceService)
    }
    val nettstayShadowService: NettstayShadowService by lazy {
        // Shadow proposals go through the shared routing service, and the shadow service also
        // holds the audit service and kill-switch registry.
        NettstayShadowService(
            liveObserveService,
            NettstayShadowRepository(database),
            executiveOperatingModeRepository,
            knowledgeGovernanceService,
            RoutedNettstayShadowProposalProvider(modelRoutingService),
            securityAuditService,
            killSwitchRegistry,
        )
    }
    // Calder's finance services are shared with the founder snapshot.
    private val companyFactRepository by lazy { CompanyFactRepository(database) }
    /**
     * Finance facts and commercial data meet here; the import, baseline and portal services all
     * build on this one instance.
     */
    private val companyRealityFinanceService by lazy { CompanyRealityFinanceService(companyFactRepository, commercialRepository) }
    /**
     * Imports write through the database and feed the reality finance service above.
     */
    private val financeImportService by lazy { FinanceImportService(database, commercialRepository, companyRealityFinanceService) }
    /**
     * Baseline analysis reads both the import and reality finance services.
     */
    private val calderBaselineAnalysisService by lazy { CalderBaselineAnalysisService(financeImportService, companyRealityFinanceService) }
    val calderPortalService: CalderPortalService by lazy {
        // The portal gets each finance service as well as the raw repositories.
        CalderPortalService(
            database, commercialRepository, companyFactRepository, companyRealityFinanceService, financeImportService,
            calderBaselineAnalysisService,
        )
    }
    /**
     * The growth portal builds on calderPortalService.
     */
    val ezraAriaGrowthPortalService: EzraAriaGrowthPortalService by lazy { EzraAriaGrowthPortalService(database, calderPortalService) }
    val rhysRevenuePortalService: RhysRevenuePortalService by lazy { RhysRevenuePortalService(database) }
    val rhysRevenueExecutiveService: RhysRevenueExecutiveService by lazy { RhysRevenueExecutiveService(database) }
    /**
     * The community portal receives the revenue portal service.
     */
    private val junoCommunityPortalService by lazy { JunoCommunityPortalService(database, rhysRevenuePortalService = rhysRevenuePortalService) }
    val junoRelationshipExecutiveService: JunoRelationshipExecutiveService by lazy { JunoRelationshipExecutiveService(database) }
    /**
     * Receives the JDBC URL string, not the shared Database, so on the desktop it gets the
     * "jdbc:sqlite:" URL for host.db.
     */
    val orionIntelligenceExecutiveService: OrionIntelligenceExecutiveService by lazy { OrionIntelligenceExecutiveService(jdbcUrl) }
    val sorenSecurityPlatformService: SorenSecurityPlatformService by lazy { SorenSecurityPlatformService() }
    // Soren's and Axiom's tables are created with the schema when the database opens.
    val sorenSecurityExecutiveService: SorenSecurityExecutiveService by lazy {
        // The executive service wraps the platform service built just above.
        SorenSecurityExecutiveService(database, sorenSecurityPlatformService)
    }
    val axiomTechnologyExecutiveService: AxiomTechnologyExecutiveService by lazy {
        AxiomTechnologyExecutiveService(database)
    }
    /**
     * Composes the four portal services into one executive operating view.
     */
    val executiveOperatingSystemService: ExecutiveOperatingSystemService by lazy {
        ExecutiveOperatingSystemService(
            database, calderPortalService, ezraAriaGrowthPortalService, rhysRevenuePortalService, junoCommunityPortalService,
        )
    }
    private val corporateFinanceSnapshotLoader by lazy {
        // The qualified name picks the loader class in app.host.executive, while the unqualified
        // one passed as fetcher resolves to a class of the same simple name in this package.
        app.host.executive.CorporateFinanceSnapshotLoader(fetcher = CorporateFinanceSnapshotLoader())
    }
    val companyOperatingSystemService: CompanyOperatingSystemService by lazy {
        // The executive source receives lambda suppliers for six services, so none of them is
        // built until the source reads it.
        CompanyOperatingSystemService(
            CompanyOperatingRepository(database),
            companyCoordinationRepository,
            executiveRepository,
            RuntimeCompanyExecutiveSource(
                database,
                { rhysRevenueExecutiveService },
                { junoRelationshipExecutiveService },
                { orionIntelligenceExecutiveService },
                { sorenSecurityExecutiveService },
                { axiomTechnologyExecutiveService },
                { ezraAriaGrowthPortalService },
            ) { context, mode, _ ->
                val snapshot = corporateFinanceSnapshotLoader.load(context, context.callerAuthorization.orEmpty())
                // The briefing combines the operations cost for the caller's tenant with the
                // snapshot's two JSON documents; a missing caller authorization is passed as an
                // empty string.
                RuntimeCompanyExecutiveSource.buildCalderCorporateFinanceBriefing(
                    context,
                    mode,
                    operationsQueryService.operationsCost(context.tenantId),
                    snapshot.financialControlCentreJson,
                    snapshot.issuedInvoicesJson,
                )
            },
            deployedSource = {
                File(System.getenv("COLTER_SOURCE_GIT_SHA_FILE") ?: "/colter/source-git-sha").takeIf { it.isFile }?.readText()?.trim().orEmpty()
            },
            deployedImage = { System.getenv("CONTAINER_APP_IMAGE_DIGEST")?.trim().orEmpty() },
            conductor = ConductorOperatingEngine(database, approvalService, killSwitchRegistry, executiveOperatingModeRepository),
        )
    }

    // Artifacts
    private val artifactRepository by lazy { ArtifactRepository(database) }
    val sorenServiceDeliverableArtifactService: SorenServiceDeliverableArtifactService by lazy {
        // The proof key is read once, when this service is built, from the variable or a key file
        // under dataDir's secrets folder; with no key the proof argument is null.
        SorenServiceDeliverableArtifactService(
            artifactRepository,
            portalArtifactDir,
            ControlPlaneSorenServiceDeliverableAuthorityGateway(accountAuthCoordinator),
            // Without a signing key the host refuses deliverable uploads it cannot prove stored.
            EnvOrFileSecretProvider(
                File(dataDir, "secrets"), "soren-deliverable-proof", "COLTER_SOREN_DELIVERABLE_PROOF_KEY", "soren-deliverable-proof.key",
            ).readSecret()?.let(::SorenServiceDeliverableStoredProof),
        )
    }
    val assessmentPortalArtifactService: AssessmentPortalArtifactService by lazy {
        // Assessment artifacts share the artifact repository and portal folder with the other
        // artifact services.
        AssessmentPortalArtifactService(artifactRepository, portalArtifactDir, accountAuthCoordinator)
    }
    /**
     * The renderer gateway depends only on the account coordinator.
     */
    val assessmentReportRendererGateway: AssessmentReportRendererGateway by lazy { AssessmentReportRendererGateway(accountAuthCoordinator) }
    val generatedAssessmentReportArtifactService: GeneratedAssessmentReportArtifactService by lazy {
        // Generated reports share the artifact repository and portal folder.
        GeneratedAssessmentReportArtifactService(artifactRepository, portalArtifactDir)
    }

    // Ops
    private val modelEconomicsService by lazy { ModelEconomicsService(CommercialLedgerRepository(database)) }
    /**
     * Both ops repositories are shared between their services and operational health.
     */
    private val opsNotificationRepository by lazy { OpsNotificationRepository(database) }
    private val opsIncidentRepository by lazy { OpsIncidentRepository(database) }
    val opsNotificationService: NotificationService by lazy { NotificationService(opsNotificationRepository) }
    val opsSupportService: SupportService by lazy { SupportService(OpsSupportRepository(database)) }
    /**
     * Incidents can reach the kill-switch registry and send through the notification service.
     */
    val opsIncidentService: IncidentService by lazy { IncidentService(opsIncidentRepository, killSwitchRegistry, opsNotificationService) }
    val operationalHealthService: OperationalHealthService by lazy {
        // Health takes thirteen collaborators, so the first read of this property builds every one
        // of them not yet created.
        OperationalHealthService(
            database, modelRegistry, connectionService, connectorRegistry, approvalService, killSwitchRegistry,
            denialOfWalletService, securityAuditService, backupService, executiveRepository, opsNotificationRepository,
            opsIncidentRepository, OpsComponentCheckRepository(database),
        )
    }
    val operationsQueryService: OperationsQueryService by lazy {
        // Execution counts come through this runtime object, runtimeEnvProvider hands over the
        // whole environment on each call, and backups are reported as managed in hosted mode.
        OperationsQueryService(
            OpsReleaseRepository(database),
            backupService,
            modelEconomicsService,
            denialOfWalletService,
            securityAuditService,
            agentExecutionCountProvider = DurableExecutionCountRef(this),
            runtimeEnvProvider = { System.getenv() },
            hostedManagedBackup = hostedMode,
        )
    }

    // Remote access and phone pairing
    val remoteConversationAuthorityClient: RemoteConversationAuthorityClient by lazy {
        // The base URL is empty when the Entra host config is missing.
        RemoteConversationAuthorityClient(EntraHostConfig.fromEnv()?.cpBaseUrl.orEmpty(), httpExecutor)
    }
    val pairingTokenIssuer: PairingTokenIssuer by lazy { PairingTokenIssuer() }
    val remoteRuntime: RemoteRuntime by lazy {
        // The authority is configured first, so runtime.conversationAuthority is set when the
        // dispatcher provider later reads it.
        RemoteRuntime(database, credentialStore = credentialStore).also { runtime ->
            runtime.configureConversationAuthority(
                RemoteConversationAuthority(
                    RemoteCustomerVerifier(),
                    RemoteSessionLookupRef(runtime.sessionManager),
                    remoteConversationRepository,
                    { runtime.hostId },
                    { conversationRepository.workspaceId() },
                ),
            )
            runtime.broadcasterProvider = { broadcaster }
            // The provider builds a new dispatcher, with a new ConversationExecutionService, on
            // each call instead of caching one.
            runtime.dispatcherProvider = {
                RemoteOperationDispatcher(
                    conversationService, orchestrationService, sessionService, worktreeService, agentService, skillService,
                    approvalService, commitCheckpointService, mentalThinkingService, permissionService, attachmentService,
                    modelRegistry, modelAssignmentRepository,
                    conversationExecution = ConversationExecutionService(conversationService, agentResponseRuntime, attachmentService, quickChatResponseRuntime),
                    agentRuntime = agentResponseRuntime,
                    quickChatRuntime = quickChatResponseRuntime,
                    executiveChat = executiveChatService,
                    remoteConversations = remoteConversationRepository,
                    customerAuthority = runtime.conversationAuthority,
                )
            }
        }
    }

    /** Durable executive/agent executions recorded for [tenantId]. */
    fun countDurableAgentExecutions(tenantId: String): Long =
        database.queryList("SELECT COUNT(*) FROM executive_work_item WHERE tenant_reference = ?", listOf(tenantId)) { it.getLong(1) }
            .single()

    /** The code-declared manifest of executive [agentId]. */
    fun manifestFor(agentId: String): ExecutiveManifest = CanonicalExecutiveRuntimeRegistry.definition(agentId)?.manifest
        ?: throw UnresolvedModelException("No manifest is registered for executive '$agentId'")

    // Hosted start-up checks
    fun requireHostedCommercialEnforcementConfiguration() {
        // The desktop has nothing to check here.
        if (!hostedMode) return
        // Passes when the gate is either accepted type; the hosted choice made in entitlementGate
        // is the customer-portal-only gate.
        if (entitlementGate !is CustomerPortalOnlyRuntimeEntitlementGate && entitlementGate !is RuntimeCommercialAuthorizationGate) {
            throw CommercialEnforcementConfigurationException(
                "COMMERCIAL_ENFORCEMENT_NOT_CONFIGURED",
                "Hosted runtime requires commercial enforcement or the customer-portal-only gate",
            )
        }
    }

    fun requireHostedIdentityConfiguration() {
        if (!hostedMode) return
        // Desktop runs return before this, so only hosted start-up checks customer portal identity
        // settings.
        requireHostedCustomerPortalIdentityConfiguration()
    }

    fun provisionHostedFounderHqMembership() {
        // Membership is provisioned only for hosted runtimes.
        if (!hostedMode) return
        try {
            // The audit service is passed as a supplier and the provisioning as a callback, so
            // initializeHostedIdentityStore decides when each one runs; the database is opened
            // first when this argument is read.
            initializeHostedIdentityStore(database, entitlementGate, { securityAuditService }, {
                // The membership config is read from the environment when this callback runs.
                FounderHqMembershipProvisioner(
                    tenantMembershipRepository,
                    InitialOwnerBootstrap(tenantMembershipRepository, securityAuditService),
                ).provision(FounderHqMembershipConfig.fromEnv())
            })
        } catch (failure: SQLException) {
            // Only SQLException is converted; the detail goes in as its own argument.
            throw HostedIdentityConfigurationException(
                "SECURITY_AUDIT_RECONCILIATION_FAILED",
                "Hosted security audit could not be reconciled",
                safeHostedSqlFailureDetail(failure),
            )
        }
    }
}

/**
 * Reduces a SQL failure to a short key=value string: generateSequence walks the cause chain and
 * last() picks the innermost SQLException, so a SQLException wrapping another exception that wraps
 * a SQLException reports the inner one.
 */
internal fun safeHostedSqlFailureDetail(failure: SQLException): String {
  val sqlFailure =
    generateSequence<Throwable>(failure) { it.cause }
      .filterIsInstance<SQLException>()
      .last()
  // The state is kept only when it is exactly five letters or digits; null or any other form
  // becomes "unknown".
  val state =
    sqlFailure.sqlState
      ?.takeIf { it.matches(Regex("[A-Za-z0-9]{5}")) }
      ?: "unknown"
  // The vendor code is reported as its plain integer.
  val vendorCode = sqlFailure.errorCode
  // Captures a dotted four-part address only from this one rejection message; any other message
  // text is dropped.
  val rejectedClientIp =
    Regex("Client with IP address '((?:\\d{1,3}\\.){3}\\d{1,3})' is not allowed")
      .find(sqlFailure.message.orEmpty())
      ?.groupValues
      ?.get(1)
  // Appended only when the pattern matched, otherwise empty.
  val ipDetail = rejectedClientIp?.let { ";rejectedClientIp=$it" }.orEmpty()

  // With a null state, vendor code 0 and no match, the result is "sqlState=unknown;vendorCode=0".
  return "sqlState=$state;vendorCode=$vendorCode$ipDetail"
}
