/*
 * Holds one fixed delivery task: its item and card identifiers, the three files in scope, the
 * acceptance criteria, and an ordered list of writer checks. The checks restore dependencies
 * offline, type-check, run two JUnit-reporting test passes and then build. isAttachment decides
 * whether a writer turn is exactly this task by comparing it field by field with these constants.
 */
package app.host.delivery

internal object DeliveryAttachmentTaskPolicy {
    const val ITEM = "COL-CORE-ATTACHMENT-CLIENT-CONTRACTS"
    const val CARD = "6ac7ec24e1256298fe73e80c"

    val PATHS = listOf(
        "apps/web/src/contracts/http.ts",
        "apps/web/src/api/hostClient.ts",
        "apps/web/tests/HostClient.test.ts",
    )

    val CRITERIA = listOf(
        "stored-byte integrity",
        "exact request identity/permissions",
        "terminal missing/corrupt failure",
        "genuine capability admission",
        "explicit unsupported PDF/image states",
        "model/grounding provenance fields",
        "No fabricated caption or interpretation",
        "no bypass through direct ungoverned adapter",
        "Build affected contracts",
    )

    /**
     * Starts with apps/web, while the outputFile arguments below give the same focused and
     * regression folders without that prefix.
     */
    private const val REPORTS = "apps/web/node_modules/.cache/colter-writer"

    /**
     * Order matters because isAttachment compares with list equality. The first TEST pass runs
     * only HostClient.test.ts, and the second adds the upload lifecycle tests. Each pass writes
     * its JUnit file to its own report folder.
     */
    val CHECKS = listOf(
        DeliveryWriterCheck("RESTORE", listOf("npm", "ci", "--offline", "--ignore-scripts", "--no-audit", "--no-fund")),
        DeliveryWriterCheck("TYPECHECK", listOf("npm", "exec", "--offline", "--", "tsc", "--noEmit")),
        DeliveryWriterCheck(
            "TEST",
            listOf(
                "npm", "run", "test", "--",
                "tests/HostClient.test.ts",
                "--api.host=127.0.0.1",
                "--pool=threads",
                "--maxWorkers=2",
                "--minWorkers=1",
                "--reporter=junit",
                "--outputFile=node_modules/.cache/colter-writer/focused/TEST-attachment-client.xml",
            ),
            listOf("$REPORTS/focused"),
        ),
        DeliveryWriterCheck(
            "TEST",
            listOf(
                "npm", "run", "test", "--",
                "tests/HostClient.test.ts",
                "tests/AttachmentUpload.test.ts",
                "src/components/attachment/useAttachments.test.ts",
                "--api.host=127.0.0.1",
                "--pool=threads",
                "--maxWorkers=2",
                "--minWorkers=1",
                "--reporter=junit",
                "--outputFile=node_modules/.cache/colter-writer/regression/TEST-upload-lifecycle.xml",
            ),
            listOf("$REPORTS/regression"),
        ),
        DeliveryWriterCheck("BUILD", listOf("npm", "run", "build")),
    )

    /**
     * Every comparison is list or string equality, so any change in element order, count or
     * spelling makes the match false.
     */
    fun isAttachment(turn: DeliveryWriterTurn) =
        turn.workstream == "DESKTOP" &&
            turn.cardIds == listOf(CARD) &&
            turn.scopePaths == PATHS &&
            turn.checks == CHECKS
}
