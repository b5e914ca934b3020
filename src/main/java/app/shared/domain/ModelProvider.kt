package app.shared.domain

import app.shared.contracts.http.ProviderType

/** The provider family of a model adapter; the same vocabulary as configured providers. */
typealias ModelProvider = ProviderType
