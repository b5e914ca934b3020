package app.host.module.controlplane

import kotlinx.serialization.Serializable

/** Body of the control plane's `GET /catalogue/products`. */
@Serializable
data class CpCatalogueProductsResponse(
    val products: List<CpCatalogueProductView> = emptyList(),
)
