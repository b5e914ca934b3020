/*
 * Wraps Application.module() as an (Application) -> Unit function value.
 */
package app.host

import io.ktor.server.application.Application

internal object ServerModuleReference : (Application) -> Unit {
    override fun invoke(application: Application) = application.module()
}
