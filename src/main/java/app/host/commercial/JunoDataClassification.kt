/*
 * Two-value classification that separates live data from synthetic test data.
 */
package app.host.commercial

enum class JunoDataClassification { LIVE, SYNTHETIC_TEST }
