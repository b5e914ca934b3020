package app.host

import io.ktor.server.application.Application
import io.ktor.server.application.log
import io.ktor.server.http.content.singlePageApplication
import io.ktor.server.routing.routing
import java.io.File

/**
 * Static-file handler for the web frontend. The directory comes from the
 * `colter.web.dir` config property, falling back to the COLTER_WEB_DIR
 * environment variable; nothing is mounted when neither is set or when the
 * directory has no index.html. The frontend is served as a single-page
 * app via `singlePageApplication` — every client-side path falls back to
 * index.html.
 */
fun Application.webUiRoutes() {
    // The config property takes precedence; the environment variable is read only when the
    // property is absent.
    val webDirPath = environment.config.propertyOrNull("colter.web.dir")?.getString()
        ?: System.getenv("COLTER_WEB_DIR")
    // An empty path is treated like an unset one, so nothing is mounted and no log line is
    // written.
    if (webDirPath.isNullOrEmpty()) return

    val webDir = File(webDirPath)
    // The log message names COLTER_WEB_DIR even when the path came from the config property.
    if (!webDir.exists() || !File(webDir, "index.html").exists()) {
        log.info("COLTER_WEB_DIR set but no index.html found at $webDirPath; web UI route not installed.")
        return
    }

    routing {
        singlePageApplication {
            filesPath = webDir.absolutePath
            defaultPage = "index.html"
            // Files are read from disk, not the classpath.
            useResources = false
        }
    }
}
