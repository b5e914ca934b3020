package app.host.proof

import java.io.File
import kotlin.jvm.JvmStatic

// Entry point that prepares the proof directories and dispatches a phase name to its handler.
object RuntimeProofMain {
    const val ENVIRONMENT = "RUNTIME_PROOF"
    const val APPROVER = "P43_RUNTIME_APPROVER"
    const val INDEPENDENT_REVIEWER = "P43_INDEPENDENT_AGENT_REVIEWER"
    /**
     * Held as object state rather than passed to handlers, so they are set only after main has run
     * and stay null before that.
     */
    private var evidenceDir: File? = null
    private var artifactDir: File? = null
    /**
     * Shared across the whole run of main; the object is a singleton, so entries persist for the
     * life of the process.
     */
    private val evidence = mutableListOf<Map<String, String>>()

    @JvmStatic
    fun main(args: Array<String>) {
        // Needs a phase and a proof directory; phases that read args[2] unconditionally
        // (artifact-review, handoff-release, p44b-campaign, p44c-runtime, p44b-faq-release) throw
        // index-out-of-bounds when it is missing.
        require(args.size >= 2) { "usage: RuntimeProofMain <phase> <proofDir> [extra]" }
        val phase = args[0]
        // Resolved to an absolute path so that proofDir.parentFile, used for the "p44b" default,
        // is not null for a bare relative name such as "proof".
        val proofDir = File(args[1]).absoluteFile
        proofDir.mkdirs()
        // Both subdirectories exist before any handler runs; mkdirs() results are ignored, so an
        // existing directory is not an error.
        evidenceDir = File(proofDir, "evidence").apply { mkdirs() }
        artifactDir = File(proofDir, "artifacts").apply { mkdirs() }
        // Phases with an optional third argument fall back either to a sibling "p44b" directory
        // beside proofDir or to proofDir itself; an unrecognised phase name fails through error().
        when (phase) {
            "phase1" -> phase1(proofDir)
            "crash-start" -> crashStart(proofDir)
            "crash-recover" -> crashRecover(proofDir)
            "phase2" -> phase2(proofDir)
            "promote-cp00" -> promoteCp00(proofDir)
            "artifact-review" -> artifactReview(proofDir, File(args[2]))
            "handoff-package" -> handoffPackage(proofDir)
            "handoff-release" -> handoffRelease(proofDir, File(args[2]))
            "p44b-readiness-report" -> p44bReadinessReport(proofDir, if (args.size > 2) File(args[2]) else File(proofDir.parentFile, "p44b"))
            "external-outreach-readiness-report" -> externalOutreachReadinessReport(proofDir)
            "pre-outreach-acceptance" -> preOutreachAcceptance(proofDir)
            "bundle" -> bundle(proofDir)
            "shadow-commercial-flow" -> shadowCommercialFlow(proofDir)
            "shadow-calder-scenarios" -> shadowCalderScenarios(proofDir)
            "reply-ingestion-shadow" -> replyIngestionShadow(proofDir)
            "shadow-benchmark-harness" -> shadowBenchmarkHarness(proofDir)
            "shadow-operational-telemetry" -> shadowOperationalTelemetry(proofDir)
            "kill-switch-report" -> killSwitchReport(proofDir)
            "system-readiness-report" -> systemReadinessReport(proofDir)
            "p44b-shadow-intent" -> p44bShadowIntent(proofDir, if (args.size > 2) File(args[2]) else File(proofDir.parentFile, "p44b"))
            "p44b-shadow-simulation" -> p44bShadowSimulation(proofDir, if (args.size > 2) File(args[2]) else File(proofDir.parentFile, "p44b"))
            "p44a-r-report" -> p44aRReport(proofDir)
            "p44b-campaign" -> p44bCampaign(proofDir, File(args[2]))
            "p44c-runtime" -> p44cRuntime(proofDir, File(args[2]))
            "p44c-restart" -> p44cRestart(proofDir)
            "p44d-channel-proof" -> p44dChannelProof(proofDir)
            "p44d-restart" -> p44dRestart(proofDir)
            "p44d-dmarc" -> p44dDmarc(proofDir)
            "p44d-nz-uema" -> p44dNzUema(proofDir)
            "p44d-recompile" -> p44dRecompile(proofDir, if (args.size > 2) File(args[2]) else proofDir)
            "p44d-portfolio" -> p44dPortfolio(proofDir, if (args.size > 2) File(args[2]) else proofDir)
            "p44d-consent-evaluation" ->
                p44dConsentEvaluation(proofDir, if (args.size > 2) File(args[2]) else proofDir)
            "p44d-report" -> p44dReport(proofDir)
            "p44b-faq-package" -> p44bFaqPackage(proofDir)
            "p44b-faq-release" -> p44bFaqRelease(proofDir, File(args[2]))
            "p44b-prospect-reeval" -> p44bProspectReeval(proofDir, if (args.size > 2) File(args[2]) else File(proofDir.parentFile, "p44b"))
            "commercial-proof-summary" -> commercialProofSummary(proofDir)
            "hq-control-surface" -> hqControlSurface(proofDir)
            "cognitive-session-reliability" -> cognitiveSessionReliability(proofDir)
            else -> error("unknown phase $phase")
        }
    }

}
