/*
 * Kinds of target an EvolutionProposal can change, held in its targetKind field.
 */
package app.host.executive

enum class EvolutionTargetKind {
    PROMPT_TEMPLATE,
    SKILL_DEFINITION,
    KNOWLEDGE_RULE,
    ROUTING_POLICY,
    AUTHORITY_POLICY,
    CHARTER,
    SECURITY_SCOPE,
    FINANCIAL_LIMIT
}
