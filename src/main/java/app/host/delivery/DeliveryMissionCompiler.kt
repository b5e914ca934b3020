/*
 * Validates a selected delivery item and its configuration, then builds a DeliveryMission whose id
 * is derived from its content. compile checks PLAN authority, the item's gates, the SHA and branch
 * shape, and the active contract's scope, acceptance, commands and capability. It then resolves
 * the worktree through the boundary and checks each scope path against it and against excluded
 * paths. Test commands go through validateTestCommand, which screens characters and then parses
 * the command with frozenTestCommand against a fixed argument catalogue.
 */
package app.host.delivery

import java.nio.file.Path
import kotlinx.serialization.encodeToString

internal class DeliveryMissionCompiler(private val boundary: ColterPathBoundary = ColterPathBoundary()) {
    fun compile(
        selection: DeliverySelection,
        config: DeliveryConfiguration,
        sourceBaseSha: String,
        branch: String,
    ): DeliveryMission {
        val item = selection.item
        config.authority.requireAction(
            "PLAN",
            config.authority.tenantId,
            config.authority.actorId,
        )
        // Only an item that can run now, with no state conflict and no human or external gate, can
        // be planned; a failing require throws IllegalArgumentException.
        require(item.executableNow && item.stateConflict == null &&
            item.humanGate == null && item.externalGate == null)
        // The base must be a full 40-character lowercase hex SHA; short or uppercase forms are
        // rejected.
        require(sourceBaseSha.matches(Regex("[0-9a-f]{40}")))
        // The branch may not be main or master, and must be 2 to 181 characters long and start
        // with a letter or digit.
        require(branch != "main" && branch != "master" &&
            branch.matches(Regex("[A-Za-z0-9][A-Za-z0-9._/-]{1,180}")))
        val contract = config.activeContract(item.itemId)
            ?: throw DeliveryGate(
                DeliveryState.BLOCKED_INTERNAL,
                "A bounded source-backed item contract is required",
            )
        // Scope holds 1 to 24 unique paths, acceptance ids are unique, and at least one criterion
        // must be applicable.
        require(contract.scopePaths.isNotEmpty() && contract.scopePaths.size <= 24 &&
            contract.scopePaths.distinct().size == contract.scopePaths.size)
        require(contract.acceptance.isNotEmpty() &&
            contract.acceptance.map { it.id }.distinct().size == contract.acceptance.size)
        require(contract.acceptance.any { it.applicable }) {
            "All acceptance cannot be marked not applicable"
        }
        require(contract.testCommands.isNotEmpty() && contract.modelId.isNotBlank())
        require(config.intent.capabilities.any { it.id == contract.capabilityId })
        // A worktree from the operation policy for this branch takes precedence; with no policy,
        // or a null result, the configured repository path is used.
        val path = config.operationPolicy?.worktree(branch)
            ?: Path.of(config.repositoryPath)
        // The owned repository root from requireOwned is the base that each scope path is passed
        // to sourcePath with.
        val repository = boundary.requireOwned(path)
        contract.scopePaths.forEach { scope ->
            boundary.sourcePath(repository, scope)
            // Overlap is checked both ways: scope src/a/B.kt is rejected by excluded src/a, and
            // scope src/a is rejected by excluded src/a/B.kt.
            require(config.excludedPaths.none { scope == it || scope.startsWith("$it/") || it.startsWith("$scope/") }) {
                "Scope overlaps excluded concurrent work"
            }
        }
        contract.testCommands.forEach { validateTestCommand(it) }
        // A compile-only command parses with no classes, so at least one command must name exact
        // test classes.
        require(contract.testCommands.any {
            frozenTestCommand(it).classes.isNotEmpty()
        }) { "An actual test selection is required" }
        require(contract.scopePaths.all { it.endsWith(".kt") }) {
            "Only Kotlin file missions have a proven confined test catalogue"
        }
        // The plan holds every step except REPAIR, in enum order.
        val steps = DeliveryStep.entries.filter { it != DeliveryStep.REPAIR }
        return DeliveryMission(
            id = "",
            itemId = item.itemId,
            cardId = item.cardId,
            cardHash = item.cardHash,
            objective = item.objective,
            why = item.why,
            customerValue = item.customerValue,
            intent = config.intent,
            contract = contract,
            dependencies = item.dependencies,
            authority = config.authority,
            sourceBaseSha = sourceBaseSha,
            branch = branch,
            worktree = repository.toString(),
            compiledAt = deliveryNow(),
            plan = DeliveryPlan(steps, selection.reason),
        ).let { draft ->
            // The identity hash ignores creation time and plan reason and uses a canonical ordering.
            val identity = draft.copy(
                dependencies = draft.dependencies.sortedWith(
                    compareBy({ it.fromItemId }, { it.toItemId }, { it.kind.name }),
                ),
                authority = draft.authority.copy(
                    actions = draft.authority.actions.toSortedSet(),
                    approvalRequiredActions = draft.authority.approvalRequiredActions
                        .toSortedSet(),
                ),
                compiledAt = "",
                plan = draft.plan.copy(selectionReason = ""),
            )
            // The returned mission keeps its real timestamp and reason; only the id, made from the
            // prefix and the first 24 characters of the identity hash, is filled in.
            draft.copy(
                id = "delivery-mission-v2-" +
                    deliveryHash(deliveryJson.encodeToString(identity)).take(24),
            )
        }
    }

    companion object {
        /**
         * build is true for a compile-only command, which carries no classes; otherwise classes
         * lists the exact test classes it selects.
         */
        data class FrozenTestCommand(val build: Boolean, val classes: List<String>)

        // The compiled main service is the only accepted build compile.
        internal fun frozenTestCommand(command: List<String>): FrozenTestCommand {
            if (command.firstOrNull() != "./gradlew") {
                throw DeliveryGate(
                    DeliveryState.BLOCKED_INTERNAL,
                    "Test executable is not in the confined catalogue",
                )
            }
            val testClasses = mutableListOf<String>()
            val tasks = mutableListOf<String>()
            /**
             * Index 0 is the ./gradlew executable, so parsing starts at 1.
             */
            var index = 1
            while (index < command.size) {
                // Known flags are skipped, the two tasks are recorded, --tests consumes the next
                // argument, and anything else throws.
                when (val argument = command[index++]) {
                    "--offline", "--no-daemon", "--console=plain", "--rerun-tasks",
                    "-Pkotlin.incremental=false" -> Unit
                    ":services:host:test", ":services:host:compileKotlin" -> tasks += argument
                    "--tests" -> {
                        require(index < command.size) { "A test selector needs an exact class" }
                        val selector = command[index++]
                        require(
                            selector.matches(
                                Regex("app\\.host\\.[A-Za-z0-9_.]+Test"),
                            ),
                        ) { "Wildcard or foreign test selection denied" }
                        testClasses += selector
                    }
                    else -> throw IllegalArgumentException(
                        "Unapproved frozen test argument: $argument",
                    )
                }
            }
            /**
             * Exactly one task is allowed, and no test class may repeat.
             */
            require(tasks.size == 1 && testClasses.distinct().size == testClasses.size)
            val build = tasks.single() == ":services:host:compileKotlin"
            /**
             * Example: ./gradlew --offline :services:host:test --tests app.host.FooTest gives
             * build false with classes [app.host.FooTest], while compileKotlin combined with
             * --tests fails here.
             */
            require(if (build) testClasses.isEmpty() else testClasses.isNotEmpty()) {
                "A test command must select actual exact test classes"
            }
            return FrozenTestCommand(build, testClasses)
        }

        /**
         * Example: itemId Item_7 A with cardHash abcdef0123456789 gives
         * delivery/item-7-a-abcdef0123, and the slug is capped at 90 characters.
         */
        fun branchFor(itemId: String, cardHash: String) =
            "delivery/${
                itemId.lowercase().replace(Regex("[^a-z0-9-]"), "-").take(90)
            }-${cardHash.take(10)}"

        fun validateTestCommand(command: List<String>) {
            require(command.isNotEmpty() && command.size <= 40) {
                "A bounded test command is required"
            }
            // Line breaks and shell substitution markers are rejected before parsing, and the
            // earlier size check caps the command at 40 arguments.
            require(command.none {
                '\n' in it || '\r' in it || "\${" in it || "$(" in it || '`' in it
            })
            frozenTestCommand(command)
        }
    }
}
