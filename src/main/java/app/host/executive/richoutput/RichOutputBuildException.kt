package app.host.executive.richoutput

/** Thrown when rich output cannot be built; [code] names the failed rule. */
class RichOutputBuildException(val code: String, detail: String) :
    IllegalArgumentException("$code: $detail")
