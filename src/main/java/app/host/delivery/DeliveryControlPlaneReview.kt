/*
 * Holds the JSON schema that a control-plane review reply must match, parsed once when this file's
 * class is initialized.
 */
package app.host.delivery

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Role is fixed to one constant and changes must be an empty array, and the require throws if the
 * parsed text is not an object.
 */
internal val controlPlaneReviewOutputSchema: JsonObject = Json.parseToJsonElement(
    """
    {"type":"object","required":["role","summary","verdict","changes","findings"],"additionalProperties":false,
     "properties":{"role":{"const":"SECURITY_REVIEWER"},"summary":{"type":"string"},
      "verdict":{"enum":["APPROVE_STATIC","REVISE","BLOCKED"]},"changes":{"type":"array","const":[]},
      "findings":{"type":"array","items":{"type":"string"}}}}
"""
).let { require(it is JsonObject); it }
