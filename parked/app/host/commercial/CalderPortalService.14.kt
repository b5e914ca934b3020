package app.host.commercial

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CalderPortalService(
    private val enrollment: CalderEnrollmentStore,
    private val secret: CalderPortalSecretCipher = CalderPortalSecretCipher(),
    private val client: HttpClient = HttpClient(OkHttp),
    private val timeoutMillis: Long = 30_000,
    private val json: Json = Json {
        /**
         * Unknown fields in portal responses are skipped rather than failing decoding, so added
         * server fields don't break parsing.
         */
        ignoreUnknownKeys = true
        /**
         * Null properties are omitted when encoding and absent keys decode as null.
         */
        explicitNulls = false
        /**
         * Properties still at their default values are left out of encoded requests.
         */
        encodeDefaults = false
    },
) {
    @Serializable
    data class CalderRecommendationDto(
        val id: String,
        val priority: String,
        val category: String,
        val title: String,
        val summary: String,
        val quantifiedImpact: String,
        val actionSteps: List<String>,
    )

}
