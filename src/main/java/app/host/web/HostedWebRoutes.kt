/*
 * Serves a single-page web bundle from memory through Ktor routes. When the routes are registered,
 * loadHostedWebDistribution walks the configured directory once. It reads each regular file into a
 * map keyed by its public path, keeps the whole bundle under one size budget and skips symbolic
 * links. The request handlers then call resolve, a pure lookup that returns an exact asset, the
 * index shell for navigation paths, or null for a 404. respondHostedAsset writes the stored bytes
 * with their content type.
 */
package app.host.web

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

import java.io.ByteArrayOutputStream
import java.nio.channels.Channels
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Locale

/**
 * 32 × 1024 × 1024 = 33,554,432 bytes, counted across all files of the bundle together, not per
 * file.
 */
private const val MAX_HOSTED_WEB_BYTES = 32L * 1024L * 1024L

/**
 * Registra o bundle Web no estilo SPA. A pasta `dist` é carregada uma vez;
 * cada chave é o caminho público e cada valor guarda bytes e content-type,
 * evitando I/O por request.
 */
fun Routing.hostedWebRoutes(distDirOverride: String? = null, hostedMode: Boolean = false) {
    val configuredDist = distDirOverride ?: System.getenv("WEB_DIST_DIR")
    // With no configured directory, no web routes are registered at all.
    if (configuredDist.isNullOrBlank()) return

    val distBase = Paths.get(configuredDist)
    // Because of NOFOLLOW_LINKS, a symbolic link pointing to a directory fails this check.
    if (!Files.isDirectory(distBase, LinkOption.NOFOLLOW_LINKS)) {
        environment.log.warn("WEB_DIST_DIR is not a real directory: {}", distBase)
        return
    }

    // Loading runs here, during route setup, so a size-limit or escaped-path exception propagates
    // out of hostedWebRoutes.
    val distribution = loadHostedWebDistribution(distBase) { path ->
        environment.log.warn("WEB_DIST_DIR symbolic link ignored: {}", path)
    }
    if (distribution == null) {
        environment.log.warn("WEB_DIST_DIR does not contain a safe index.html: {}", distBase)
        return
    }

    if (hostedMode) {
        get("/welcome") { call.respondRedirect("/portal", permanent = false) }
    }

    // Both spellings redirect and keep the query, e.g. /register?code=7 goes to
    // /portal/register?code=7.
    listOf("/register", "/register/").forEach { registrationPath ->
        get(registrationPath) {
            val query = call.request.queryString()
            val suffix = if (query.isEmpty()) "" else "?$query"
            // The header is appended before respondRedirect, which sends the response.
            call.response.headers.append(HttpHeaders.CacheControl, "no-store")
            call.respondRedirect("/portal/register$suffix", permanent = false)
        }
    }

    // O bundle já está em memória antes de qualquer handler.
    get("/") {
        // The root path gets the index shell directly, without a map lookup.
        respondHostedAsset(call, distribution.index)
    }

    get(Regex("^(?!api(?:/|\$)).+")) {
        respondHostedPath(call, distribution)
    }
}

private suspend fun respondHostedPath(
    call: ApplicationCall,
    distribution: HostedWebDistribution,
) {
    // path() excludes the query string, so keys match the loader's form, e.g. /assets/app.js.
    val path = call.request.path()
    val asset = distribution.resolve(path)
    if (asset == null) {
        call.respond(HttpStatusCode.NotFound, mapOf("error" to "not_found"))
        return
    }
    respondHostedAsset(call, asset)
}

private fun isApiPath(path: String): Boolean =
    path == "/api" || path.startsWith("/api/")

private fun isStaticNamespacePath(path: String): Boolean =
    path == "/assets" || path.startsWith("/assets/") ||
        path == "/logos" || path.startsWith("/logos/")

/**
 * Função pura. Nunca usa o filesystem em runtime.
 */
internal fun HostedWebDistribution.resolve(
    requestPath: String,
): HostedWebAsset? {
    if (isApiPath(requestPath)) return null
    // `/register` é redirecionado pela rota acima. Subcaminhos
    // são erro, não o shell de navegação.
    if ((requestPath.startsWith("/register/") && requestPath != "/register/") ||
        (requestPath.startsWith("/portal/register/") && requestPath != "/portal/register/")
    ) return null
    // An exact bundle file wins first, e.g. /favicon.ico. A request for /portal/register/ still
    // reaches this lookup and can fall through to the shell.
    assets[requestPath]?.let { return it }
    // Assets gerados e logos são paths públicos reais do bundle. Se forem
    // ausentes, respondem 404 em vez de devolver `index.html` como
    // texto/HTML no lugar de um módulo binário.
    if (isStaticNamespacePath(requestPath)) return null
    // Any other path, e.g. /portal/settings, gets index.html so the client-side router can handle
    // it.
    return index
}

private suspend fun respondHostedAsset(call: ApplicationCall, asset: HostedWebAsset) {
    call.respondBytes(
        bytes = asset.bytes,
        contentType = asset.contentType,
        status = HttpStatusCode.OK,
    )
}

// Etapa de carga fora da requisição. Não é chamada pelo handler.
internal fun loadHostedWebDistribution(
    distDir: Path,
    onRejectedSymbolicLink: (Path) -> Unit,
): HostedWebDistribution? {
    // The root is resolved once; every file's real path must then start with this resolved root.
    val distBase = distDir.toRealPath(LinkOption.NOFOLLOW_LINKS)
    val byPath = linkedMapOf<String, HostedWebAsset>()
    var totalBytes = 0L

    Files.walk(distBase).use { stream ->
        stream.forEach { source ->
            if (source == distBase) return@forEach
            // Files.walk does not follow links by default, so a link shows up as its own entry. It
            // is reported with its path relative to the root and then skipped.
            if (Files.isSymbolicLink(source)) {
                onRejectedSymbolicLink(distBase.relativize(source))
                return@forEach
            }
            if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) return@forEach

            val realFile = source.toRealPath(LinkOption.NOFOLLOW_LINKS)
            if (!realFile.startsWith(distBase)) {
                throw IllegalArgumentException("WEB_DIST_DIR file escaped the configured root")
            }

            // Only the remaining budget is passed. After 30 MiB has been read, the next file may
            // add at most 2 MiB.
            val bytes = readHostedWebFile(
                file = realFile,
                maxBytes = MAX_HOSTED_WEB_BYTES - totalBytes,
            )
            totalBytes += bytes.size
            // Joining the path segments with "/" gives URL-style keys on any platform, e.g.
            // assets/app.js becomes the key /assets/app.js.
            val relativePath = distBase.relativize(realFile)
                .joinToString("/") { it.toString() }
            byPath["/$relativePath"] = HostedWebAsset(contentType(realFile), bytes)
        }
    }

    // The loader returns null, not a distribution, when the root has no index.html.
    return HostedWebDistribution(
        assets = byPath.toMap(),
        index = byPath["/index.html"] ?: return null,
    )
}

private fun readHostedWebFile(file: Path, maxBytes: Long): ByteArray {
    if (maxBytes < 0) {
        throw IllegalArgumentException("WEB_DIST_DIR exceeds the hosted size limit")
    }

    val options = setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
    return Files.newByteChannel(file, options).use { channel ->
        Channels.newInputStream(channel).use { input ->
            val output = ByteArrayOutputStream(minOf(maxBytes, 64L * 1024L).toInt())
            val buffer = ByteArray(8 * 1024)
            var read = 0L
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                read += count
                // The limit is checked before the chunk is written, so the output never holds more
                // than maxBytes.
                if (read > maxBytes) {
                    throw IllegalArgumentException("WEB_DIST_DIR exceeds the hosted size limit")
                }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    }
}

/**
 * The whole path is lowercased before matching, so APP.JS maps to JavaScript. The first matching
 * suffix wins, and unlisted extensions fall back to octet-stream.
 */
private fun contentType(file: Path): ContentType = when {
    file.toString().lowercase(Locale.ROOT).endsWith(".js") -> ContentType.Application.JavaScript
    file.toString().lowercase(Locale.ROOT).endsWith(".css") -> ContentType.Text.CSS
    file.toString().lowercase(Locale.ROOT).endsWith(".html") -> ContentType.Text.Html.withCharset(Charsets.UTF_8)
    file.toString().lowercase(Locale.ROOT).endsWith(".svg") -> ContentType.Image.SVG
    file.toString().lowercase(Locale.ROOT).endsWith(".png") -> ContentType.Image.PNG
    file.toString().lowercase(Locale.ROOT).endsWith(".ico") -> ContentType.Image.XIcon
    file.toString().lowercase(Locale.ROOT).endsWith(".json") -> ContentType.Application.Json
    file.toString().lowercase(Locale.ROOT).endsWith(".woff") -> ContentType.Application.OctetStream
    file.toString().lowercase(Locale.ROOT).endsWith(".woff2") -> ContentType.Application.OctetStream
    else -> ContentType.Application.OctetStream
}
