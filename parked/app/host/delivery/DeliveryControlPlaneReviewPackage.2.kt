package app.host.delivery

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Encodes default-valued properties too, so fields left at their defaults still appear in the
 * output.
 */
internal val reviewPackageJson = Json { encodeDefaults = true }
/**
 * Schema for a review answer: the role must be SECURITY_REVIEWER, changes must be an empty array,
 * and no extra properties are allowed at any level.
 */
internal val controlPlanePackageReviewOutputSchema: JsonObject =
    Json.parseToJsonElement(
        """
    {"type":"object","required":["proposal","reviewedSectionIds","requiredContextSectionIds","reviewComplete"],
     "additionalProperties":false,"properties":{
      "proposal":{"type":"object","required":["role","summary","verdict","changes","findings"],
       "additionalProperties":false,"properties":{
        "role":{"const":"SECURITY_REVIEWER"},"summary":{"type":"string"},
        "verdict":{"enum":["APPROVE_STATIC","REVISE","BLOCKED"]},
        "changes":{"type":"array","const":[]},"findings":{"type":"array","items":{"type":"string"}}}},
      "reviewedSectionIds":{"type":"array","items":{"type":"string"},"uniqueItems":true},
      "requiredContextSectionIds":{"type":"array","items":{"type":"string"},"uniqueItems":true},
      "reviewComplete":{"type":"boolean"}}}
""",
    ).let {
        // Fails at class load if the literal is not a JSON object.
        require(it is JsonObject)
        it
    }
