/*
 * Four commercial relevance grades, HIGH through NONE, declared without serialization support.
 */
package app.host.commercial

enum class JunoCommercialRelevance { HIGH, MEDIUM, LOW, NONE }
