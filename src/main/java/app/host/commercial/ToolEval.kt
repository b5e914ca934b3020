package app.host.commercial

/**
 * Result of evaluating a tool.
 */
data class ToolEval(
    val summary:      String,
    val facts:        List<String>,
    val inferences:   List<String>,
    val hypotheses:   List<String>,
    val recs:         List<String>,
    val band:         OrionConfidenceBand,
    val score:        Double,
    /** Structured payload as a JSON string. */
    val payloadJson:  String,
    val evidenceRefs: List<String>,
    val sourceIds:    List<String>
)
