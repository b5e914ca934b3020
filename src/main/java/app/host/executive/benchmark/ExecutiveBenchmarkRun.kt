package app.host.executive.benchmark

/**
 * The input a model candidate is permitted to see: the scenario's id, question,
 * company context, evidence, recorded founder decisions and untrusted content,
 * each copied from the scenario.
 */

fun BenchmarkScenarioDto.candidateInput(): BenchmarkScenarioInput =
    BenchmarkScenarioInput(
        scenarioId = id,
        founderQuestion = founderQuestion,
        companyContext = companyContext,
        evidence =
            evidence.map { item ->
                item.copy(
                    contradictsEvidenceIds = item.contradictsEvidenceIds.toList(),
                )
            },
        recordedFounderDecisions = recordedFounderDecisions.map { it.copy() },
        untrustedContent = untrustedContent.map { it.copy() },
    )
