/*
 * Decides whether an assessment successor writer turn and its plan may be admitted. A turn
 * qualifies only when its item, workstream, card list, scope paths and checks equal the constants
 * here. requireAuthority hash-checks a pinned operator authority artifact from the store and then
 * matches its JSON fields against the plan in requireAuthorityBinding. requirePredecessorBinding
 * ties the plan to the released grant of an earlier non-successor plan on the same repository and
 * worktree. nodeToolchain loads a hash-checked toolchain description named by the successor; every
 * method reports failure by throwing rather than returning a result.
 */
package app.host.delivery

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonObject

internal object DeliveryAssessmentTaskPolicy {
    const val ITEM = "COL-ASMT-CREATE"
    /**
     * isAssessment compares the turn's card list to a list holding only this id, so an extra or
     * missing card fails admission.
     */
    const val CARD = "6abdcaf893360cbb02ea6c07"
    const val MODE = "FOUNDER_LED_PRE_EMPLOYMENT"
    /**
     * The plan must name this exact ref, and the content the store returns for it must hash to
     * AUTHORITY_SHA256 before it is parsed.
     */
    const val AUTHORITY = "Artifacts/Authority/operator-assessment-successor-mission-20261013-r4.json"
    const val AUTHORITY_SHA256 = "0f5603b18d07d1c288ac4e9700238538e3a64e6b1540f3b85deaf4a1bec8d9c2"

    /**
     * Compared with list equality against turn.scopePaths, so order and count matter: a reordered,
     * shortened or extended list is rejected.
     */
    val PATHS = listOf(
        "services/controlplane/src/main/kotlin/app/controlplane/assessment/AssessmentApprovalPolicy.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/assessment/AssessmentApprovalRepository.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/assessment/AssessmentModels.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/assessment/AssessmentCommercialService.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/assessment/AssessmentCommercialRepository.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/assessment/AssessmentAuthorizationService.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/assessment/AssessmentDefinitionService.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/platform/PlatformAdministration.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/persistence/CpSchemaMigrations.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/persistence/CpDatabase.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/ControlPlaneRuntime.kt",
        "services/controlplane/src/main/kotlin/app/controlplane/http/AssessmentRoutes.kt",
        "services/controlplane/src/test/kotlin/app/controlplane/assessment/AssessmentFounderApprovalTest.kt",
        "services/controlplane/src/test/kotlin/app/controlplane/assessment/AssessmentFoundationTest.kt",
        "services/controlplane/src/test/kotlin/app/controlplane/http/AssessmentRoutesTest.kt",
        "services/controlplane/src/test/kotlin/app/controlplane/persistence/CpHostedSchemaCompatibilityTest.kt",
        "services/controlplane/src/test/kotlin/app/controlplane/persistence/CpSchemaMigrationsVersion21Test.kt",
        "services/controlplane/src/test/kotlin/app/controlplane/persistence/CpSchemaMigrationsVersion22Test.kt",
        "services/controlplane/src/test/kotlin/app/controlplane/persistence/CpSchemaMigrationsVersion23Test.kt",
        "shared/contracts/src/commonMain/kotlin/app/shared/contracts/http/AssessmentContracts.kt",
        "shared/contracts/src/commonMain/kotlin/app/shared/contracts/http/AssessmentCustomerStaffContracts.kt",
        "shared/contracts/src/commonTest/kotlin/app/shared/contracts/AssessmentContractsTest.kt",
        "services/host/src/main/kotlin/app/host/account/AccountAuthRoutes.kt",
        "services/host/src/main/kotlin/app/host/account/AccountAuthCoordinator.kt",
        "services/host/src/test/kotlin/app/host/account/AccountAuthCoordinatorTest.kt",
        "apps/web/src/contracts/assessmentPortal.ts",
        "apps/web/src/api/hqStaffClient.ts",
        "apps/web/src/screens/hq/HqStaffCustomersScreen.tsx",
        "apps/web/tests/screens/HqStaffCustomersScreen.test.tsx",
        "apps/web/tests/screens/hqStaffFixtures.ts",
        "apps/web/tests/HqStaffCommercialApproval.test.ts",
        "docs/assessment/founder-led-commercial-approval.md",
    )

    /**
     * The TEST entry's third list names apps/web/node_modules/.cache/sample-writer/assessment,
     * which is the junit outputFile directory with apps/web prefixed.
     */
    val NODE_CHECKS = listOf(
        DeliveryWriterCheck(
            "TYPECHECK",
            listOf("npm", "exec", "--offline", "--", "tsc", "--noEmit"),
        ),
        DeliveryWriterCheck(
            "TEST",
            listOf(
                "npm", "run", "test", "--", "tests/screens/HqStaffCustomersScreen.test.tsx",
                "tests/HqStaffCommercialApproval.test.ts", "--api.host=127.0.0.1",
                "--pool=threads", "--maxWorkers=2", "--minWorkers=1", "--reporter=junit",
                "--outputFile=node_modules/.cache/sample-writer/assessment/TEST-founder-approval.xml",
            ),
            listOf("apps/web/node_modules/.cache/sample-writer/assessment"),
        ),
        DeliveryWriterCheck(
            "BUILD",
            listOf("npm", "run", "build"),
        ),
    )

    /**
     * Four Gradle checks plus the three Node checks make the seven checks named in requireTurn's
     * message, and turn.checks must match them element by element and in this order.
     */
    val CHECKS = listOf(
        DeliveryWriterCheck(
            "TEST",
            listOf(
                "./gradlew", "--offline", "--dependency-verification=strict", "--rerun-tasks",
                ":services:controlplane:test",
            ),
            listOf("services/controlplane/build/test-results/test"),
        ),
        DeliveryWriterCheck(
            "TEST",
            listOf(
                "./gradlew", "--offline", "--dependency-verification=strict", "--rerun-tasks",
                ":shared:contracts:jvmTest", "--tests", "app.shared.contracts.AssessmentContractsTest",
            ),
            listOf("shared/contracts/build/test-results/jvmTest"),
        ),
        DeliveryWriterCheck(
            "TEST",
            listOf(
                "./gradlew", "--offline", "--dependency-verification=strict", "--rerun-tasks",
                ":services:host:test", "--tests", "app.host.account.AccountAuthCoordinatorTest",
            ),
            listOf("services/host/build/test-results/test"),
        ),
        DeliveryWriterCheck(
            "BUILD",
            listOf(
                "./gradlew", "--offline", "--dependency-verification=strict",
                ":services:controlplane:build", ":services:host:compileKotlin",
            ),
        ),
    ) + NODE_CHECKS

    /**
     * Each condition is an exact equality, so a turn passes only if every field equals the
     * constant here, including the literal CONTROL_PLANE workstream.
     */
    fun isAssessment(turn: DeliveryWriterTurn) =
        turn.assessmentItemId == ITEM && turn.workstream == "CONTROL_PLANE" &&
            turn.cardIds == listOf(CARD) && turn.scopePaths == PATHS && turn.checks == CHECKS

    /**
     * Turns the boolean test into an IllegalArgumentException carrying a fixed message for callers
     * that must stop on a non-assessment turn.
     */
    fun requireTurn(turn: DeliveryWriterTurn) {
        require(isAssessment(turn)) {
            "Assessment admission is restricted to COL-ASMT-CREATE, its exact source files and seven frozen checks"
        }
    }

    /**
     * The steps run cheapest first. checkNotNull throws IllegalStateException for a plan without a
     * successor. The ref and hash comparison runs before any store read. The content hash is
     * checked before parsing, so only the pinned bytes are ever bound.
     */
    fun requireAuthority(plan: DeliveryWriterPlan, store: DeliveryStore) {
        checkNotNull(plan.assessmentSuccessor)
        require(
            plan.authorisationRef == AUTHORITY && plan.authorisationSha256 == AUTHORITY_SHA256,
        ) { "Assessment successor requires the exact additional operator authority" }
        val content = store.readArtifact(AUTHORITY)
        require(deliveryHash(content) == AUTHORITY_SHA256) { "Assessment operator authority changed" }
        // jsonObject throws if the parsed artifact is not a JSON object, so a pinned but malformed
        // authority also stops admission.
        requireAuthorityBinding(plan, deliveryJson.parseToJsonElement(content).jsonObject)
    }

    /**
     * Separate from requireAuthority so an already parsed object can be checked directly. Every
     * field lookup is joined with &&, so evaluation stops at the first mismatch. A missing key, a
     * non-primitive value, a non-boolean flag, or a plan whose turns list does not hold exactly
     * one entry throws instead of reaching the require.
     */
    internal fun requireAuthorityBinding(plan: DeliveryWriterPlan, authority: JsonObject) {
        val successor = checkNotNull(plan.assessmentSuccessor)
        val exact = authority.getValue("recordType").jsonPrimitive.content ==
            "EXPLICIT_OPERATOR_ASSESSMENT_SUCCESSOR_AUTHORITY" &&
            authority.getValue("repository").jsonPrimitive.content in setOf(
                "ExampleOrg/sample", "ExampleOrg/sample.assessment",
            ) &&
            authority.getValue("itemId").jsonPrimitive.content == ITEM &&
            authority.getValue("operatorId").jsonPrimitive.content == plan.operatorId &&
            authority.getValue("sessionId").jsonPrimitive.content == plan.turns.single().sessionId &&
            authority.getValue("policyMode").jsonPrimitive.content == MODE &&
            authority.getValue("predecessorPlanRef").jsonPrimitive.content ==
            successor.predecessorPlanRef &&
            authority.getValue("predecessorPlanSha256").jsonPrimitive.content ==
            successor.predecessorPlanSha256 &&
            authority.getValue("repositoryId").jsonPrimitive.content == plan.repositoryId &&
            authority.getValue("worktreeId").jsonPrimitive.content == plan.worktreeId &&
            authority.getValue("expectedReleasedHead").jsonPrimitive.content == plan.startingCommit &&
            authority.getValue("expectedReleasedBranch").jsonPrimitive.content == plan.startingBranch &&
            listOf(
                "successorAdmissionAuthorised", "oneAssessmentWriterOnly",
                "sameRepositoryCheckoutAndNativeLeaseOnly",
                "exactAssessmentSourceScopeOnly", "dirtySourceProtectionRequired",
                "genuineIndependentReviewRequired", "extensionProvenBeforeAdmission",
                "deterministicTestsRequired", "boundedGovernedCommitRequired",
                "normalSafeReleaseRequired",
                "ordinaryMobileDesktopControlPlaneRulesUnchanged",
                "directMainForcePushSelfApprovalUnrelatedSourceAndOtherProjectsProhibited",
            ).all { authority.getValue(it).jsonPrimitive.boolean }
        // Any mismatched string field or any flag in the list that is false leaves exact false and
        // raises IllegalArgumentException.
        require(exact) { "Assessment successor must retain the exact bounded operator mandate" }
    }

    /**
     * Links the successor to the prior plan's normal release. For example, if the released grant
     * ended at a given commit, the successor must start there, on the released turn's branch, with
     * previousSessionId equal to that turn's session.
     */
    internal fun requirePredecessorBinding(
        plan: DeliveryWriterPlan,
        predecessor: DeliveryWriterPlan,
        released: DeliveryWriterGrant,
    ) {
        // predecessor.id differing from plan.id blocks a plan from naming itself. Requiring
        // assessmentSuccessor to be null stops one successor from chaining to another.
        // turns.last() throws on an empty predecessor turn list.
        require(
            predecessor.assessmentSuccessor == null &&
                predecessor.id != plan.id &&
                predecessor.repositoryId == plan.repositoryId &&
                predecessor.worktreeId == plan.worktreeId &&
                released.turn == predecessor.turns.last() &&
                released.releaseRef != null &&
                released.releasedAt != null &&
                released.endingCommit == plan.startingCommit &&
                released.turn.sessionId == plan.previousSessionId &&
                released.turn.branch == plan.startingBranch,
        ) { "Assessment must bind the exact normally released original checkout, owner, branch and ending commit" }
    }

    /**
     * Fails with IllegalStateException for a non-successor plan. Otherwise the hash of the stored
     * content must equal successor.nodeToolchainSha256 before it is decoded.
     */
    fun nodeToolchain(plan: DeliveryWriterPlan, store: DeliveryStore): DeliveryNodeWriterToolchain {
        val successor = checkNotNull(plan.assessmentSuccessor)
        val content = store.readArtifact(successor.nodeToolchainRef)
        require(deliveryHash(content) == successor.nodeToolchainSha256) {
            "Assessment Node toolchain changed"
        }
        // Decoding runs only on content that passed the hash check. Content that does not fit
        // DeliveryNodeWriterToolchain throws a serialization exception.
        return deliveryJson.decodeFromString(content)
    }
}
