/*
 * Brings each pre-built module into a state where it exists in the catalogue and, when it matches
 * its seed, is published with one free public offer. Running it again is meant to be harmless. For
 * each seed in MODULES it either loads the stored definition or creates one, adds the GitHub CI
 * read capability to an older GitHub definition when needed, and then compares the stored
 * definition with the seed. Only a matching definition is published and offered. ModuleService
 * supplies the definitions and CommercialCatalogueService supplies the offers, and the two are
 * linked only by the published module id.
 */
package app.host.seed

import app.host.module.CommercialCatalogueService
import app.host.module.ModuleService
import app.host.module.connector.GitHubConnector
import app.host.module.connector.HubSpotConnector
import app.host.module.connector.JiraConnector
import app.host.module.connector.SalesforceConnector
import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.CommercialMetadataDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.CreateModuleDefinitionRequest
import app.shared.contracts.http.CreateOfferRequest
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleCategoryDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.ModuleVersionDto
import app.shared.contracts.http.OfferTypeDto

/**
 * Seeds the four Pack 1 pre-built module definitions (GitHub, Jira, HubSpot,
 * Salesforce) into the module catalogue. Modules that already exist are reused
 * rather than recreated. Each seeded module that matches its pre-built definition
 * is published and gets a free, independently enableable Offer unless one exists.
 *
 * Only the module shell and capability declarations are seeded here; the
 * connector classes supply the capability lists.
 */
object Pack1ModuleSeeder {

    fun seed(modules: ModuleService, catalogue: CommercialCatalogueService) {
        // The key set is taken once, before the loop, so definitions created during this run are
        // not in it.
        val existingKeys = modules.listModuleDefinitions().map { it.key }.toSet()
        for (m in MODULES) {
            // If the lookup or the creation yields null, the `?: continue` skips that seed
            // entirely, so it gets no capability append, publish or offer.
            var detail = (if (m.key in existingKeys) {
                // The list gives only a summary, so its id is used to load the full detail that
                // the later checks read: lifecycle status and declared capabilities.
                modules.listModuleDefinitions().first { it.key == m.key }
                    .let { modules.moduleDefinition(it.id) }
            } else {
                // The fixed idempotency key "pack1-seed-<key>" (for example "pack1-seed-jira")
                // links repeated create attempts for the same seed. New definitions always start
                // at version 1.0.0 with FREE entitlement and UNLIMITED billing. Each capability
                // triple is unpacked as key, name and a write flag.
                modules.createModuleDefinition(
                    CreateModuleDefinitionRequest(
                        idempotencyKey = "pack1-seed-${m.key}",
                        key = m.key,
                        name = m.name,
                        description = m.description,
                        category = m.category,
                        provider = m.provider,
                        connectorType = m.connectorType,
                        version = ModuleVersionDto(major = 1, minor = 0, patch = 0),
                        commercial = CommercialMetadataDto(
                            entitlementMode = EntitlementModeDto.FREE,
                            billingMetric = BillingMetricDto.UNLIMITED,
                        ),
                        riskMetadata = m.riskMetadata,
                        capabilities = m.capabilities.map { (key, name, write) ->
                            ModuleCapabilityDto("", "", key, name, write, name)
                        },
                    ),
                )
            }) ?: continue

            // An existing GitHub definition that only lacks the CI configuration
            // read capability, and otherwise matches the seed, gets it appended.
            val ciRead = m.capabilities.singleOrNull { it.first == "github.ci_configuration.read" }
            // The capability is found with singleOrNull, so if the seed has zero entries or more
            // than one with that key, ciRead is null and nothing is appended. The match here
            // leaves ciRead out of the seed list: a stored GitHub definition holding every other
            // seeded capability qualifies, while one with any other difference does not.
            if (m.key == "github" && ciRead != null &&
                detail.lifecycleStatus in setOf(ModuleLifecycleDto.DRAFT, ModuleLifecycleDto.PUBLISHED) &&
                detail.declaredCapabilities.none { it.key == ciRead.first } &&
                matchesPrebuiltModuleDefinition(
                    detail,
                    m.key,
                    m.name,
                    m.description,
                    m.category,
                    m.provider,
                    m.connectorType,
                    m.riskMetadata,
                    m.capabilities.filterNot { it == ciRead },
                )
            ) {
                // Reassigning detail lets the full match below see the appended capability, so the
                // same run can publish the upgraded definition.
                detail = modules.appendSeededCiReadCapability(detail, ciRead)
            }

            // The full seed capability list is used here. A stored definition that differs in any
            // compared field stays as it is, without a publish or an offer.
            if (matchesPrebuiltModuleDefinition(
                    detail,
                    m.key,
                    m.name,
                    m.description,
                    m.category,
                    m.provider,
                    m.connectorType,
                    m.riskMetadata,
                    m.capabilities,
                )
            ) {
                // Publishing runs on every matching pass, even when the definition was already
                // published. The result is checked below instead of assuming the publish worked.
                val published = modules.publishSeededModuleDefinition(detail.id)

                // The offers are listed again for each module. An offer counts as existing only if
                // it has this module id and the exact name, for example "GitHub (Free)", so an
                // offer with another name does not stop a new one from being created.
                if (published.lifecycleStatus == ModuleLifecycleDto.PUBLISHED &&
                    catalogue.listOfOffers().none { it.moduleId == published.id && it.name == "${m.name} (Free)" }
                ) {
                    // The idempotency key "pack1-offer-<key>" links repeated create attempts for
                    // the same module's offer.
                    catalogue.createOffer(
                        CreateOfferRequest(
                            idempotencyKey = "pack1-offer-${m.key}",
                            moduleId = published.id,
                            name = "${m.name} (Free)",
                            description = "Pack 1 pre-built integration - free, independently enableable per tenant.",
                            offerType = OfferTypeDto.FREE,
                            billingMetric = BillingMetricDto.UNLIMITED,
                            visibility = CatalogueVisibilityDto.PUBLIC,
                        ),
                    )
                }
            }
        }
    }

    /**
     * One seed entry. seed passes its fields both to creation and to
     * matchesPrebuiltModuleDefinition, so both steps use the same values.
     */
    private data class ModuleSeed(
        val key: String,
        val name: String,
        val description: String,
        val category: ModuleCategoryDto,
        val provider: String,
        val connectorType: ConnectorTypeDto,
        val riskMetadata: String,
        val capabilities: List<Triple<String, String, Boolean>>,
    )

    /**
     * The keys for HubSpot and Salesforce carry a "-crm" suffix that their display names lack.
     * Each capability list comes from the connector's CAPABILITIES, so editing a connector's list
     * changes what is created and what a stored definition must match.
     */
    private val MODULES = listOf(
        ModuleSeed(
            key = "github",
            name = "GitHub",
            description = "Connect GitHub repositories: read repos, issues, pull requests, branches, commits and Actions runs; create issues/PRs and comment with governed approvals.",
            category = ModuleCategoryDto.DEVELOPER,
            provider = "GitHub",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata = "Writes limited to issues/PRs/comments; no repository administration, secrets, visibility or branch-protection operations.",
            capabilities = GitHubConnector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "jira",
            name = "Jira",
            description = "Connect a Jira Cloud site: read projects, search and manage issues with typed safe search, comments, statuses and transitions.",
            category = ModuleCategoryDto.DEVELOPER,
            provider = "Atlassian",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata = "Writes limited to issues/comments/transitions; no project, permission, workflow or user administration. No raw JQL passthrough.",
            capabilities = JiraConnector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "hubspot-crm",
            name = "HubSpot",
            description = "Connect a HubSpot portal: contacts, companies, deals (opportunities), pipelines and activities through the canonical CRM capability set.",
            category = ModuleCategoryDto.CRM,
            provider = "HubSpot",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata = "Writes limited to CRM object create/update; property allowlists only - no arbitrary property expansion, no deletes.",
            capabilities = HubSpotConnector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "salesforce-crm",
            name = "Salesforce",
            description = "Connect a Salesforce org (production or sandbox): contacts, accounts (companies), opportunities, pipeline stages and tasks through the canonical CRM capability set.",
            category = ModuleCategoryDto.CRM,
            provider = "Salesforce",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata = "Writes limited to SObject create/update on allowlisted fields; typed SOQL only - no raw SOQL, no deletes, no administration.",
            capabilities = SalesforceConnector.CAPABILITIES,
        ),
    )
}
