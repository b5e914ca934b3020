/*
 * Its message is "unknown benchmark run: " followed by the given id.
 */
package app.host.engineering

public class UnknownBenchmarkRun(runId: String) : IllegalArgumentException("unknown benchmark run: $runId")
