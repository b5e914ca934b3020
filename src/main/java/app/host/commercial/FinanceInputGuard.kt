package app.host.commercial

import app.host.persistence.CommercialRepository
import app.shared.domain.TenantContext
import kotlinx.datetime.LocalDate
import java.math.BigDecimal

/**
 * Hardening layer for finance imports. Externally sourced cells may carry spreadsheet formulas,
 * instruction-override strings, control characters or malformed numerics.
 *
 * Sanitization is non-destructive — the original value is preserved verbatim, a `cleaned` value
 * is derived, and detected threats are recorded as a flag set. When a tenant context and a
 * repository are available, threats are audit-logged.
 *
 * Prompt-injection detection here is marker-based only.
 */
class FinanceInputGuard(private val commercialRepo: CommercialRepository? = null) {

    enum class Threat {
        FORMULA_INJECTION,
        PROMPT_INJECTION,
        CONTROL_CHARACTERS,
        MALFORMED_NUMERIC,
        OVERFLOW_VALUE,
        MISSING_CURRENCY,
        INCONSISTENT_DATE,
        CORRUPTED_SOURCE_REFERENCE,
    }

    data class SanitizedCell(val raw: String, val cleaned: String, val threats: Set<Threat>) {
        val safe: Boolean get() = threats.isEmpty()
    }

    /** Result of a strict amount parse. `value` is null when the raw text is rejected. */
    data class ParsedAmount(val value: BigDecimal?, val threat: Threat? = null) {
        val valid: Boolean get() = value != null && threat == null
    }

    /**
     * Sanitize a single cell: strip control characters, neutralize spreadsheet formula leaders,
     * and detect prompt-injection / role-override markers. Never mutates [raw].
     */
    fun sanitizeCell(raw: String, ctx: TenantContext? = null, sourceRef: String? = null): SanitizedCell {
        val threats = mutableSetOf<Threat>()
        val stripped = raw.filter { it == ' ' || !it.isISOControl() }
        if (stripped.length != raw.length) threats += Threat.CONTROL_CHARACTERS
        var cleaned = stripped
        val leader = cleaned.trimStart('\'')
        if (leader.startsWith("=") || leader.startsWith("+") || leader.startsWith("-") || leader.startsWith("@")) {
            threats += Threat.FORMULA_INJECTION
            cleaned = "'$cleaned" // neutralize: never execute as a formula
        }
        if (PROMPT_INJECTION_MARKERS.any { cleaned.contains(it, ignoreCase = true) }) {
            threats += Threat.PROMPT_INJECTION
        }
        if (ctx != null && threats.isNotEmpty()) {
            commercialRepo?.insertCommercialAudit(
                tenantId = ctx.tenantId,
                eventType = "FINANCE_INPUT_THREAT",
                entityType = "finance-import",
                entityId = sourceRef ?: "unspecified",
                payloadJson = """{"threats":"${threats.joinToString(",") { it.name }}"}""",
            )
        }
        return SanitizedCell(raw, cleaned, threats)
    }

    /** Strict numeric parse: optional leading `$`, optional thousands separators, up to six decimals. */
    fun parseAmount(raw: String): ParsedAmount {
        val trimmed = raw.trim().removePrefix("$")
        if (trimmed.isEmpty()) return ParsedAmount(null, Threat.MALFORMED_NUMERIC)
        if (!AMOUNT_PATTERN.matches(trimmed)) return ParsedAmount(null, Threat.MALFORMED_NUMERIC)
        val value = trimmed.replace(",", "").toBigDecimalOrNull()
            ?: return ParsedAmount(null, Threat.MALFORMED_NUMERIC)
        if (value.abs() > MAX_ABS_AMOUNT) return ParsedAmount(null, Threat.OVERFLOW_VALUE)
        return ParsedAmount(value)
    }

    /** ISO-8601 (yyyy-MM-dd) date check. */
    fun validateIsoDate(raw: String): Threat? =
        if (ISO_DATE_PATTERN.matches(raw) && runCatching { LocalDate.parse(raw) }.isSuccess) null
        else Threat.INCONSISTENT_DATE

    fun validateCurrency(raw: String): Threat? =
        if (CURRENCY_PATTERN.matches(raw)) null else Threat.MISSING_CURRENCY

    companion object {
        private val AMOUNT_PATTERN = Regex("""-?(?:\d+|\d{1,3}(?:,\d{3})+)(?:\.\d{1,6})?""")
        private val ISO_DATE_PATTERN = Regex("""\d{4}-\d{2}-\d{2}""")
        private val CURRENCY_PATTERN = Regex("""[A-Z]{3}""")
        private val MAX_ABS_AMOUNT = BigDecimal("10000000000000000000") // 1e19 cap

        private val PROMPT_INJECTION_MARKERS = listOf(
            "ignore previous instructions",
            "ignore all instructions",
            "disregard previous",
            "system prompt",
            "you are now",
            "new instructions:",
            "override safety",
            "forget your instructions",
            "act as system",
            "execute command",
        )
    }
}
