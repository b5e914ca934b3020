package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * 顧問チャットは回答本文だけでなく、事実・判断・資料・データ品質を分けて
 * 返す。
 */
@Serializable
data class CalderConsultationResponseDto(
    val question: String,
    val asOfPeriod: String,
    val currency: String,
    val primaryBasis: String,
    val deterministicFindings: List<String>,
    val aiJudgementAndActions: List<String>,
    val assumptionsReferenced: List<String>,
    val dataQualityAndInconsistencies: List<String>,
    val knowledgeCitations: List<CalderKnowledgeService.CalderKnowledgeCitationDto>,
    val answerMarkdown: String,
    val generatedAt: String,
)
