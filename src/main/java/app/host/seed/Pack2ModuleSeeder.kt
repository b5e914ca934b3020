/*
 * Ensures that each of six fixed connector modules exists as a published module definition with a
 * free public offer. For every seed, in list order, seed looks up the definition by key or creates
 * it, then checks the stored definition against the seed with matchesPrebuiltModuleDefinition. It
 * then publishes the definition and adds a free offer unless one with the expected name already
 * exists. A failed check at any step skips the remaining steps for that module only. Rerunning
 * reuses existing definitions and offers instead of creating new ones.
 */
package app.host.seed

import app.host.module.CommercialCatalogueService
import app.host.module.ModuleService
import app.host.module.connector.Ga4Connector
import app.host.module.connector.GoogleAdsConnector
import app.host.module.connector.GoogleDriveConnector
import app.host.module.connector.SlackConnector
import app.host.module.connector.StripeConnector
import app.host.module.connector.XeroConnector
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

// The six Pack 2 connectors, seeded as published module definitions with a free offer
// so every tenant can discover them in the catalogue and independently enable them.
object Pack2ModuleSeeder {

    /**
     * Holds per-connector values that are both copied into the create request and passed to the
     * match check. Any edit here therefore changes what counts as an unchanged definition. Each
     * capability triple comes from the connector's own CAPABILITIES list.
     */
    private data class ModuleSeed(
        val key: String,
        val name: String,
        val description: String,
        val category: ModuleCategoryDto,
        val provider: String,
        val connectorType: ConnectorTypeDto,
        val riskMetadata: String,
        val capabilities: List<Triple<String, String, Boolean>>, // key, name, write
    )

    /**
     * List order is processing order. Each key is used for the existence lookup and as the suffix
     * of both idempotency keys, so two seeds sharing a key would resolve to the same definition
     * and offer.
     */
    private val MODULES = listOf(
        ModuleSeed(
            key = "slack",
            name = "Slack",
            description =
                "Connect a Slack workspace: read channels, history, threads and users; send messages " +
                    "and thread replies as the connecting user with governed approvals.",
            category = ModuleCategoryDto.COMMUNICATION,
            provider = "Slack",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata =
                "User-token OAuth (PKCE) with least-privilege user scopes; sends governed by M4 " +
                    "authority; no DM scopes; message content is untrusted data.",
            capabilities = SlackConnector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "google-drive",
            name = "Google Drive",
            description =
                "Connect Google Drive: typed file search, metadata and bounded content reads, folder " +
                    "listing; create/update text files with governed approvals.",
            category = ModuleCategoryDto.COMMUNICATION,
            provider = "Google",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata =
                "Typed search only (no raw query language); content reads size-bounded; no delete, " +
                    "sharing or permission operations.",
            capabilities = GoogleDriveConnector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "ga4",
            name = "Google Analytics 4",
            description =
                "Connect GA4: property discovery, typed reports (traffic, acquisition, engagement, " +
                    "conversions) and dimension/metric metadata - read-only analytics.",
            category = ModuleCategoryDto.ANALYTICS,
            provider = "Google",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata =
                "READ-ONLY by design (GA4_WRITE_CAPABILITIES = NONE); typed report definitions only - " +
                    "no raw request bodies.",
            capabilities = Ga4Connector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "google-ads",
            name = "Google Ads",
            description =
                "Connect Google Ads: accounts, campaigns, ad groups, performance, budgets and " +
                    "conversions; governed campaign status and budget updates with approvals.",
            category = ModuleCategoryDto.MARKETING,
            provider = "Google",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata =
                "Typed GAQL builders only - no raw GAQL. Writes limited to campaign status and budget " +
                    "amount with minor-unit money, pre-read evidence and approval gating.",
            capabilities = GoogleAdsConnector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "xero",
            name = "Xero",
            description =
                "Connect a Xero organisation: contacts, invoices, bills, accounts, bank transactions " +
                    "and payments; governed draft-invoice and contact writes.",
            category = ModuleCategoryDto.FINANCE,
            provider = "Xero",
            connectorType = ConnectorTypeDto.OAUTH,
            riskMetadata =
                "Draft-only invoice writes (never AUTHORISED, never email); decimal money preserved " +
                    "verbatim; Idempotency-Key on mutations; PII-minimal field mapping.",
            capabilities = XeroConnector.CAPABILITIES,
        ),
        ModuleSeed(
            key = "stripe",
            name = "Stripe",
            description =
                "Connect your own Stripe account with a restricted key: customers, payments, charges, " +
                    "refunds, invoices, subscriptions, products and prices; conservative governed writes.",
            category = ModuleCategoryDto.FINANCE,
            provider = "Stripe",
            connectorType = ConnectorTypeDto.API_KEY,
            riskMetadata =
                "Customer business data only - not Fernlake billing. Writes limited to customer update " +
                    "and refund create (approval + idempotency); test/live mode surfaced truthfully.",
            capabilities = StripeConnector.CAPABILITIES,
        ),
    )

    /** Seeds the six Pack 2 connectors; definitions that no longer match their seed are left alone. */
    fun seed(
        modules: ModuleService,
        catalogue: CommercialCatalogueService,
    ) {
        // This snapshot is taken once, before the loop. A definition created in an earlier
        // iteration is not in it, which is harmless only while every seed key differs.
        val existingKeys = modules.listModuleDefinitions().map { it.key }.toSet()
        for (m in MODULES) {
            val detail =
                if (m.key in existingKeys) {
                    // Existing definition: it is only managed below while it still exactly
                    // matches the seed, so operator changes are respected.
                    val summary = modules.listModuleDefinitions().first { it.key == m.key }
                    // The result may be null. The check below treats null as a skip, so nothing is
                    // published or offered for that module.
                    modules.moduleDefinition(summary.id)
                } else {
                    // New definitions start at version 1.0.0 with FREE entitlement and UNLIMITED
                    // billing. The idempotency key is fixed per module, for example
                    // "pack2-seed-slack". Each triple becomes a ModuleCapabilityDto with two empty
                    // leading strings, and its name is passed again as the last argument.
                    val created =
                        modules.createModuleDefinition(
                            CreateModuleDefinitionRequest(
                                idempotencyKey = "pack2-seed-${m.key}",
                                key = m.key,
                                name = m.name,
                                description = m.description,
                                category = m.category,
                                provider = m.provider,
                                connectorType = m.connectorType,
                                version = ModuleVersionDto(1, 0, 0),
                                commercial =
                                    CommercialMetadataDto(
                                        entitlementMode = EntitlementModeDto.FREE,
                                        billingMetric = BillingMetricDto.UNLIMITED,
                                    ),
                                riskMetadata = m.riskMetadata,
                                capabilities =
                                    m.capabilities.map { (key, name, write) ->
                                        ModuleCapabilityDto("", "", key, name, write, name)
                                    },
                            ),
                        )
                    // A newly created definition also goes through the match check below. It is
                    // published only if what the service returned still matches the seed.
                    created
                }
            // This runs for both new and existing definitions. A null detail or any mismatch moves
            // straight to the next seed, before publishing.
            if (detail == null || !matchesPrebuiltModuleDefinition(
                    detail = detail,
                    key = m.key,
                    name = m.name,
                    description = m.description,
                    category = m.category,
                    provider = m.provider,
                    connectorType = m.connectorType,
                    riskMetadata = m.riskMetadata,
                    capabilities = m.capabilities,
                )
            ) {
                continue
            }
            // Publishing goes by id, and the returned lifecycle status decides whether an offer is
            // made.
            val published = modules.publishSeededModuleDefinition(detail.id)
            // Any status other than PUBLISHED skips offer creation, so no offer is attached to an
            // unpublished module.
            if (published.lifecycleStatus != ModuleLifecycleDto.PUBLISHED) continue

            // A free offer so every tenant can discover + independently enable it.
            val offerName = "${m.name} (Free)"
            // An offer counts as present only if both the module id and the exact name match, for
            // example "Slack (Free)". An offer under another name for the same module does not
            // count, so a second offer is created next to it.
            val hasOffer = catalogue.listOfOffers().any { it.moduleId == published.id && it.name == offerName }
            // Offer creation depends only on this lookup, so a module that already has its free
            // offer gets no second one on later runs.
            if (!hasOffer) {
                // The offer is FREE, UNLIMITED and PUBLIC. Its idempotency key, for example
                // "pack2-offer-stripe", differs from the definition's key, so the two requests
                // never share a key.
                catalogue.createOffer(
                    CreateOfferRequest(
                        idempotencyKey = "pack2-offer-${m.key}",
                        moduleId = published.id,
                        name = offerName,
                        description = "Pack 2 pre-built integration - free, independently enableable per tenant.",
                        offerType = OfferTypeDto.FREE,
                        billingMetric = BillingMetricDto.UNLIMITED,
                        visibility = CatalogueVisibilityDto.PUBLIC,
                    ),
                )
            }
        }
    }
}
