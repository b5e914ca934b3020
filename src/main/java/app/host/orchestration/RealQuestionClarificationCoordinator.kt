/*
 * Runs a question-and-answer loop between a user instruction and a streamed model reply, recording
 * each step in the conversation, instruction and orchestration repositories. submitInstruction
 * stores the human message and a new instruction, sets it running, and asks the model to reply
 * with either a `CLARIFY:` line or a `FINAL:` answer. A clarifying question is stored, the
 * instruction moves to waiting-for-user, and a preview message is posted.
 * submitClarificationAnswer closes that question and re-prompts with the original text plus every
 * answered pair, looping again only for a question not already answered. Each state change
 * re-reads the instruction first to pass its current version.
 */
package app.host.orchestration

import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.host.provider.ModelProviderAdapter
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.AssignmentDto
import app.shared.contracts.http.InstructionStageDto
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.QuestionStatusDto
import app.shared.domain.MemberKind
import kotlinx.coroutines.flow.toList
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Real Question / Clarification Flow coordinator.
 *
 * This coordinator:
 * - Sends the original user instruction as a prompt to the model provider adapter.
 * - Parses model output to detect if a clarifying question or final completion was produced.
 * - Persists the clarifying question when the model asks one.
 * - On answer, re-invokes the model with the EXACT original instruction plus all answered Q&A pairs.
 * - Dynamically constructs prompts based on stored state and runtime inputs.
 */
class RealQuestionClarificationCoordinator(
    private val convRepo: ConversationRepository,
    private val instructionRepo: InstructionRepository,
    private val orchRepo: OrchestrationRepository,
    private val providerAdapter: ModelProviderAdapter,
    private val modelId: String = "qwen2.5:1.5b",
) {

    /**
     * Submit an initial executive instruction to the agent and let the real model decide whether to ask a question.
     */
    suspend fun submitInstruction(
        conversationId: String,
        agentId: String,
        userId: String = "user-local",
        userInstruction: String
    ): ClarificationTurnOutcome {
        // A blank instruction throws IllegalArgumentException before any message or instruction is
        // written.
        require(userInstruction.isNotBlank()) { "User instruction must not be blank" }

        // 1. Append human message
        val userMsgId = "msg-u-${UUID.randomUUID()}"
        // The next sequence number is derived from the last one, so a conversation whose last
        // message is 7 gets this human message at 8.
        val userSeq = convRepo.lastMessageSeq(conversationId) + 1
        convRepo.appendMessage(
            MessageDto(
                id = userMsgId,
                conversationId = conversationId,
                authorId = userId,
                authorKind = MemberKind.USER,
                authorName = "Founder",
                authorColor = "#2563EB",
                kind = MessageKind.HUMAN,
                body = userInstruction,
                createdAt = Clock.System.now(),
            ),
            userSeq
        )

        // 2. Ingest Instruction
        val summary = userInstruction.take(96)
        // A fresh random idempotency key is made on every call, so it never matches a key from an
        // earlier call; the summary keeps only the first 96 characters, so a 200-character
        // instruction is cut to 96.
        val inserted = instructionRepo.insert(
            idempotencyKey = "idem-inst-${UUID.randomUUID()}",
            conversationId = conversationId,
            originatingMessageId = userMsgId,
            requestedByUserId = userId,
            summary = summary,
            fullReference = userInstruction,
            assignedAgentIds = listOf(agentId),
            coordinatingParentAgentId = null
        )
        // The stored record is re-read to get its id and version; the `!!` throws if the insert
        // left nothing readable.
        val instruction = instructionRepo.byId(inserted.instructionId)!!
        // The instruction is set to RUNNING/EXECUTING before the model is called, using the
        // version just read.
        instructionRepo.updateState(instruction.id, instruction.version, InstructionStateDto.RUNNING, InstructionStageDto.EXECUTING)

        // 3. Invoke Real Model
        val runId = "run-${UUID.randomUUID()}"
        // The prompt quotes the instruction verbatim and tells the model to answer with a
        // `CLARIFY: ` question or a `FINAL: ` response.
        val initialPrompt = buildInitialDecisionPrompt(userInstruction)
        // Suspends until the whole stream has been collected into one trimmed string.
        val modelOutput = collectModelResponse(initialPrompt)

        // 4. Parse and Route
        val parsedQuestion = extractClarifyingQuestion(modelOutput)
        // Any line starting with `CLARIFY:` selects this branch, even if the output also contains
        // a `FINAL:` part.
        if (parsedQuestion != null) {
            // Real model asked a clarifying question
            val qId = "q-${UUID.randomUUID()}"
            // The run id made above is shared by this question, the preview message and the
            // outcome; later answers reuse it through the question's agentRunId.
            orchRepo.insertQuestion(
                id = qId,
                instructionId = instruction.id,
                agentRunId = runId,
                agentId = agentId,
                question = parsedQuestion,
                answerType = AnswerTypeDto.FREE_TEXT,
                options = emptyList(),
                codeContext = null,
                suggestedAnswers = emptyList()
            )

            // Update Instruction State to WAITING_FOR_USER
            val runningInst = instructionRepo.byId(instruction.id)!!
            // The instruction is re-read because the RUNNING update changed its version, and that
            // new version must be passed here.
            instructionRepo.updateState(instruction.id, runningInst.version, InstructionStateDto.WAITING_FOR_USER, InstructionStageDto.AWAITING_RESULTS)

            // Post agent message preview to conversation
            val qSeq = convRepo.lastMessageSeq(conversationId) + 1
            // The preview's sequence number is read after the human message was appended, so it
            // lands after it.
            convRepo.appendMessage(
                MessageDto(
                    id = "msg-q-${UUID.randomUUID()}",
                    conversationId = conversationId,
                    authorId = agentId,
                    authorKind = MemberKind.AGENT,
                    authorName = agentId,
                    authorColor = "#7C3AED",
                    kind = MessageKind.AGENT_QUESTION_PREVIEW,
                    body = parsedQuestion,
                    assignmentCard = AssignmentDto(agentId, instruction.id),
                    modelId = modelId,
                    modelName = modelId,
                    agentRunId = runId,
                    createdAt = Clock.System.now()
                ),
                qSeq
            )

            // The returned state is read back from the repository rather than assumed, so it
            // reflects what was actually stored.
            return ClarificationTurnOutcome.NeedsClarification(
                conversationId = conversationId,
                instructionId = instruction.id,
                agentRunId = runId,
                questionId = qId,
                clarifyingQuestion = parsedQuestion,
                originalInstruction = instruction.fullReference,
                instructionState = instructionRepo.byId(instruction.id)!!.state
            )
        } else {
            // Model decided it can complete the task without asking a question
            return completeInstruction(
                conversationId = conversationId,
                instructionId = instruction.id,
                agentRunId = runId,
                agentId = agentId,
                originalInstruction = instruction.fullReference,
                clarificationHistory = emptyList(),
                continuationPromptUsed = initialPrompt,
                finalAnswer = stripFinalPrefix(modelOutput)
            )
        }
    }

    /**
     * Submit a user answer to an open clarification question, and then invoke the model again.
     */
    suspend fun submitClarificationAnswer(
        questionId: String,
        userAnswer: String,
        userId: String = "user-local"
    ): ClarificationTurnOutcome {
        // A blank answer throws IllegalArgumentException before the question is even looked up.
        require(userAnswer.isNotBlank()) { "User answer must not be blank" }

        // Read question and instruction
        val existingQuestion = orchRepo.questionById(questionId) ?: throw IllegalArgumentException("Question not found: $questionId")
        // Only OPEN questions accept answers; a second answer to the same question fails here with
        // IllegalStateException because the first marked it ANSWERED.
        check(existingQuestion.status == QuestionStatusDto.OPEN) { "Question $questionId is not OPEN (status=${existingQuestion.status})" }

        // The instruction id comes from the stored question, so the caller only needs the question
        // id.
        val instructionId = existingQuestion.instructionId
        // This read supplies the version used for the RUNNING update below and the conversation id
        // for every message posted.
        val instruction = instructionRepo.byId(instructionId) ?: throw IllegalArgumentException("Instruction not found: $instructionId")
        val conversationId = instruction.conversationId

        // 1. Insert Answer
        val answerInserted = orchRepo.insertAnswer(
            answerId = "ans-${UUID.randomUUID()}",
            questionId = questionId,
            answer = userAnswer,
            selectedOptions = emptyList(),
            idempotencyKey = "idem-ans-${UUID.randomUUID()}"
        )
        // When insertAnswer reports false, this throws before the question is marked answered or
        // the instruction state changes.
        if (!answerInserted) error("Failed to record answer for question $questionId")

        // 2. Mark question answered
        orchRepo.resolveQuestion(questionId, QuestionStatusDto.ANSWERED, null)

        // 3. Resume instruction state to RUNNING
        instructionRepo.updateState(instructionId, instruction.version, InstructionStateDto.RUNNING, InstructionStageDto.EXECUTING)

        // 4. Append user continuation answer to thread
        val uSeq = convRepo.lastMessageSeq(conversationId) + 1
        convRepo.appendMessage(
            MessageDto(
                id = "msg-ans-${UUID.randomUUID()}",
                conversationId = conversationId,
                authorId = userId,
                authorKind = MemberKind.USER,
                authorName = "Founder",
                authorColor = "#2563EB",
                kind = MessageKind.HUMAN,
                body = userAnswer,
                assignmentCard = AssignmentDto(existingQuestion.agentId, instructionId),
                createdAt = Clock.System.now()
            ),
            uSeq
        )

        // 5. Build Continuation Prompt with all previous Q&A pairs
        val answeredPairs = orchRepo.answeredQuestionPairsForInstruction(instructionId)
        // Answered questions are normalised into a set so a reworded repeat of one is detected;
        // for example "Which Quarter?" and "which quarter" both become "which quarter".
        val alreadyAskedNormalized = answeredPairs.map { normalizeQuestion(it.first) }.toSet()

        // The continuation always uses the stored full instruction text, not the 96-character
        // summary.
        val originalInstruction = instruction.fullReference
        // Because the list is read after this question was marked ANSWERED, the new answer appears
        // in the prompt together with every earlier pair.
        val continuationPrompt = buildContinuationPrompt(originalInstruction, answeredPairs)

        // 6. Invoke Real Model Again
        val rawOutput = collectModelResponse(continuationPrompt)

        // 7. Route decision
        val candidateClarification = extractClarifyingQuestion(rawOutput)
        // With no `CLARIFY:` line the output falls through to the completion path below.
        if (candidateClarification != null) {
            val normalizedCandidate = normalizeQuestion(candidateClarification)
            // Only a question whose normalised form differs from all answered ones is asked; a
            // repeat skips this block and is handled by the forced prompt below.
            if (!alreadyAskedNormalized.contains(normalizedCandidate)) {
                // Distinct follow-up question from real model!
                val nextQId = "q-${UUID.randomUUID()}"
                // The follow-up keeps the original run id and agent, so every question for one
                // instruction shares a single run.
                orchRepo.insertQuestion(
                    id = nextQId,
                    instructionId = instructionId,
                    agentRunId = existingQuestion.agentRunId,
                    agentId = existingQuestion.agentId,
                    question = candidateClarification,
                    answerType = AnswerTypeDto.FREE_TEXT,
                    options = emptyList(),
                    codeContext = null,
                    suggestedAnswers = emptyList()
                )

                // Update Instruction State to WAITING_FOR_USER
                val instNow = instructionRepo.byId(instructionId)!!
                // The version is re-read because the RUNNING update above changed it.
                instructionRepo.updateState(instructionId, instNow.version, InstructionStateDto.WAITING_FOR_USER, InstructionStageDto.AWAITING_RESULTS)

                // Post agent message preview
                val qSeq = convRepo.lastMessageSeq(conversationId) + 1
                // The question is posted as a preview after the user's answer message, taking the
                // next sequence number.
                convRepo.appendMessage(
                    MessageDto(
                        id = "msg-q-${UUID.randomUUID()}",
                        conversationId = conversationId,
                        authorId = existingQuestion.agentId,
                        authorKind = MemberKind.AGENT,
                        authorName = existingQuestion.agentId,
                        authorColor = "#7C3AED",
                        kind = MessageKind.AGENT_QUESTION_PREVIEW,
                        body = candidateClarification,
                        assignmentCard = AssignmentDto(existingQuestion.agentId, instructionId),
                        modelId = modelId,
                        modelName = modelId,
                        agentRunId = existingQuestion.agentRunId,
                        createdAt = Clock.System.now()
                    ),
                    qSeq
                )

                // Returns the new question's id, which the caller passes back into
                // submitClarificationAnswer to continue the loop.
                return ClarificationTurnOutcome.NeedsClarification(
                    conversationId = conversationId,
                    instructionId = instructionId,
                    agentRunId = existingQuestion.agentRunId,
                    questionId = nextQId,
                    clarifyingQuestion = candidateClarification,
                    originalInstruction = originalInstruction,
                    instructionState = instructionRepo.byId(instructionId)!!.state
                )
            }
        }

        // 8. Complete Instruction if no follow-up question is emitted OR it was a repeat question
        if (candidateClarification == null) {
            // With no `CLARIFY:` line, the whole output, minus a leading `FINAL:`, becomes the
            // final answer.
            val finalOutput = stripFinalPrefix(rawOutput)
            return completeInstruction(
                conversationId = conversationId,
                instructionId = instructionId,
                agentRunId = existingQuestion.agentRunId,
                agentId = existingQuestion.agentId,
                originalInstruction = originalInstruction,
                clarificationHistory = answeredPairs,
                continuationPromptUsed = continuationPrompt,
                finalAnswer = finalOutput
            )
        } else {
            // Model output repeated the previously asked question anyway.
            // Force complete the instruction using the existing answers to prevent loops.
            // We will re-prompt the model asking to complete with what it has.
            val forcedFinalPrompt = continuationPrompt +
                "\nAll required questions have already been answered above. Do NOT output CLARIFY:. Provide the final response now starting with FINAL:."
            // One extra model call is made with the stricter prompt; its output is used as the
            // final answer even if it still contains `CLARIFY:`, so the loop ends here.
            val forcedOutput = collectModelResponse(forcedFinalPrompt)
            // Only a leading `FINAL:` is removed; any other text is kept as it is.
            val finalOutput = stripFinalPrefix(forcedOutput)
            return completeInstruction(
                conversationId = conversationId,
                instructionId = instructionId,
                agentRunId = existingQuestion.agentRunId,
                agentId = existingQuestion.agentId,
                originalInstruction = originalInstruction,
                clarificationHistory = answeredPairs,
                continuationPromptUsed = continuationPrompt,
                finalAnswer = finalOutput
            )
        }
    }

    // ── Helpers ──

    private suspend fun collectModelResponse(prompt: String): String {
        // toList waits for the provider stream to finish, and the chunks are joined with no
        // separator, so "FIN", "AL: ok" becomes "FINAL: ok".
        val tokens = providerAdapter.streamChat(modelId, prompt).toList()
        return tokens.joinToString("").trim()
    }

    /**
     * Shared final step of both entry points: marks the instruction COMPLETED/DONE, posts the
     * answer as a normal agent message and returns the Completed outcome.
     */
    private fun completeInstruction(
        conversationId: String,
        instructionId: String,
        agentRunId: String,
        agentId: String,
        originalInstruction: String,
        clarificationHistory: List<Pair<String, String>>,
        continuationPromptUsed: String,
        finalAnswer: String
    ): ClarificationTurnOutcome.Completed {
        // Mark instruction completed
        val refreshed = instructionRepo.byId(instructionId)!!
        // Re-reads the instruction to pass its latest version, since earlier steps in the same
        // turn have changed it.
        instructionRepo.updateState(instructionId, refreshed.version, InstructionStateDto.COMPLETED, InstructionStageDto.DONE)

        // Post final response message
        val aSeq = convRepo.lastMessageSeq(conversationId) + 1
        // The answer goes in as a normal agent message rather than a question preview, after every
        // message posted earlier in the turn.
        convRepo.appendMessage(
            MessageDto(
                id = "msg-f-${UUID.randomUUID()}",
                conversationId = conversationId,
                authorId = agentId,
                authorKind = MemberKind.AGENT,
                authorName = agentId,
                authorColor = "#7C3AED",
                kind = MessageKind.AGENT,
                body = finalAnswer,
                assignmentCard = AssignmentDto(agentId, instructionId),
                modelId = modelId,
                modelName = modelId,
                agentRunId = agentRunId,
                createdAt = Clock.System.now()
            ),
            aSeq
        )

        // The outcome carries the prompt that produced this answer and the answered pairs, with
        // the state read back after the update.
        return ClarificationTurnOutcome.Completed(
            conversationId = conversationId,
            instructionId = instructionId,
            agentRunId = agentRunId,
            originalInstruction = originalInstruction,
            clarificationHistory = clarificationHistory,
            continuationPromptUsed = continuationPromptUsed,
            finalResponse = finalAnswer,
            instructionState = instructionRepo.byId(instructionId)!!.state
        )
    }

    /**
     * These helpers are pure string functions with no repository access, so they can be called
     * without an instance.
     */
    companion object {

        /**
         * trimIndent strips the shared leading indent of the template; the instruction is
         * interpolated unescaped inside double quotes.
         */
        fun buildInitialDecisionPrompt(userInstruction: String): String = """
            You are a Colter Executive executing a task.
            Evaluate the user's instruction below:
            "$userInstruction"

            Rules:
            1. If the instruction is ambiguous or missing a required parameter (such as target environment, budget amount, date/quarter, recipient, or scope), DO NOT guess or complete the task yet. Output ONLY a single clarifying question prefixed with exact token `CLARIFY: `.
            2. If the instruction has all required parameters, complete it and prefix your response with `FINAL: `.
        """.trimIndent()

        /**
         * Produces the original instruction, a numbered list of answered pairs and completion
         * rules; one pair ("Which quarter?", "Q3") gives "1. Question: Which quarter?" followed by
         * "   User Answer: Q3".
         */
        fun buildContinuationPrompt(
            originalInstruction: String,
            answeredQuestions: List<Pair<String, String>>
        ): String = buildString {
            append("You are continuing an in-progress Colter Executive task in the same conversation.").append('\n')
            append("Original User Instruction:").append('\n')
            append(originalInstruction).append('\n')
            append('\n')
            append("Answered Clarifying Questions (DO NOT re-ask any of these):").append('\n')
            // Numbering starts at 1 from the list index; an empty list leaves only the heading
            // before the instructions.
            answeredQuestions.forEachIndexed { index, (q, a) ->
                append("${index + 1}. Question: $q").append('\n')
                append("   User Answer: $a").append('\n')
            }
            append('\n')
            append("Instructions:").append('\n')
            append("- Combine the Original User Instruction and the User Answer(s) above.").append('\n')
            append("- Do NOT re-ask any question that has already been answered.").append('\n')
            append("- Prefix your completed response with `FINAL: ` and include both the original task subject and the user's provided values.").append('\n')
        }.trimIndent()

        /**
         * Returns the text after the first line beginning with `CLARIFY:` (any case), with a
         * question mark added if missing; it returns null when no such line exists or the line has
         * no text after the colon.
         */
        fun extractClarifyingQuestion(modelOutput: String): String? {
            val trimmed = modelOutput.trim()
            // Find a line starting with CLARIFY:
            val clarifyLine = trimmed.lines().firstOrNull { it.trim().startsWith("CLARIFY:", ignoreCase = true) }
            if (clarifyLine != null) {
                val q = clarifyLine.substringAfter(":").trim()
                // For example, "ok\nclarify: Which environment" yields "Which environment?", while
                // "CLARIFY:   " yields null.
                if (q.isNotEmpty()) return if (q.endsWith("?")) q else "$q?"
            }
            return null
        }

        /**
         * Removes a leading `FINAL:` (any case) only at the start of the trimmed text; "FINAL:
         * Done" gives "Done", and output without the prefix is returned trimmed but otherwise as
         * it is.
         */
        fun stripFinalPrefix(modelOutput: String): String {
            val trimmed = modelOutput.trim()
            return if (trimmed.startsWith("FINAL:", ignoreCase = true)) {
                trimmed.substringAfter(":").trim()
            } else {
                trimmed
            }
        }

        /**
         * Lowercases, turns each run of characters other than a-z and 0-9 into one space, then
         * trims, so "What's the budget?" becomes "what s the budget".
         */
        private fun normalizeQuestion(q: String): String =
            q.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
    }
}
