/*
 * Seeds the Trello connector module and its free catalogue offer in a fixed order: find or create
 * the module definition, check it against the prebuilt Trello values, publish it, then add an
 * offer only after publication succeeds. Each stage returns early instead of failing. A rerun
 * therefore finds the stored definition by key and reuses it, and the offer is created only if no
 * offer already matches the module id and offer name.
 */
package app.host.seed

import app.host.module.CommercialCatalogueService
import app.host.module.ModuleService
import app.host.module.connector.TrelloConnector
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

object DeliveryModuleSeeder {
    fun seed(modules: ModuleService, catalogue: CommercialCatalogueService) {
        val existing = modules.listModuleDefinitions().map { it.key }.toSet()
        // When the key already exists, the stored definition is reused and reloaded by id. Either
        // branch may yield null, and the trailing elvis then ends seeding with nothing published.
        val published = if (MODULE_KEY in existing) {
            modules.listModuleDefinitions().first { it.key == MODULE_KEY }.let { modules.moduleDefinition(it.id) }
        } else {
            // Each capability triple is spread into the DTO with its second element supplied twice
            // and the first two fields left empty.
            val caps = TrelloConnector.CAPABILITIES.map { (k, n, w) ->
                ModuleCapabilityDto("", "", k, n, w, n)
            }
            modules.createModuleDefinition(
                CreateModuleDefinitionRequest(
                    idempotencyKey = "delivery-seed-trello",
                    key = MODULE_KEY,
                    name = MODULE_NAME,
                    description = MODULE_DESCRIPTION,
                    category = ModuleCategoryDto.CUSTOM,
                    provider = "Trello",
                    connectorType = ConnectorTypeDto.API_KEY,
                    version = ModuleVersionDto(1,0,0),
                    commercial = CommercialMetadataDto(EntitlementModeDto.FREE, BillingMetricDto.UNLIMITED),
                    riskMetadata = RISK_METADATA,
                    capabilities = caps,
                )
            )
        } ?: return
        // Only publish the stored definition if it still matches the prebuilt Trello definition
        if (!matchesPrebuiltModuleDefinition(
                published, MODULE_KEY, MODULE_NAME, MODULE_DESCRIPTION, ModuleCategoryDto.CUSTOM, "Trello",
                ConnectorTypeDto.API_KEY, RISK_METADATA, TrelloConnector.CAPABILITIES,
            )
        ) return
        // The publication result is checked again, so a definition left in any other lifecycle
        // status gets no offer.
        val def = modules.publishSeededModuleDefinition(published.id)
        if (def.lifecycleStatus != ModuleLifecycleDto.PUBLISHED) return
        // Matching on module id and offer name keeps a rerun from adding a second free offer for
        // the same module.
        val exists = catalogue.listOfOffers().any { it.moduleId == def.id && it.name == "Trello (Free)" }
        if (!exists) {
            catalogue.createOffer(CreateOfferRequest("delivery-offer-trello", def.id, "Trello (Free)", "Delivery Orchestrator governed Trello connector lane.", OfferTypeDto.FREE, BillingMetricDto.UNLIMITED, visibility = CatalogueVisibilityDto.PUBLIC))
        }
    }

    private const val MODULE_KEY = "trello"
    private const val MODULE_NAME = "Trello"
    private const val MODULE_DESCRIPTION = "Connect Trello boards for governed delivery orchestration: boards, lists, cards, labels, checklists and comments."
    private const val RISK_METADATA = "Writes limited to card/list movement, labels, checklist item updates and comments. No workspace administration."
}
