/*
 * Resolves a model id to a model adapter through the registry-backed resolver, exposed as a
 * one-argument function.
 */
package app.host

import app.host.model.ModelAdapter
import app.host.model.RegistryBackedModelAdapterResolver

internal class WorkItemModelAdapterRef(
    private val resolver: RegistryBackedModelAdapterResolver,
) : (String) -> ModelAdapter {
    override fun invoke(modelId: String): ModelAdapter = resolver.resolve(modelId)
}
