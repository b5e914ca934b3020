package app.shared.domain

/** Canonical maturity-language rules: a claim may not describe a capability as more mature than it is. */
val canonicalMaturityLanguageRules: List<MaturityLanguageRule> = listOf(
    MaturityLanguageRule(
        maturity = ProductMaturityState.DESIGN,
        permittedLanguage = listOf("in design", "planned", "on the roadmap"),
        prohibitedLanguage = listOf(
            "available now", "now available", "live", "launched", "in production", "production-ready",
            "generally available", "runtime-proven", "customers use",
        ),
        requiresEnvironmentQualification = false,
    ),
    MaturityLanguageRule(
        maturity = ProductMaturityState.IMPLEMENTED,
        permittedLanguage = listOf("implemented, not yet proven in runtime"),
        prohibitedLanguage = listOf(
            "generally available", "production-ready", "runtime-proven", "proven", "live", "battle-tested",
        ),
        requiresEnvironmentQualification = false,
    ),
    MaturityLanguageRule(
        maturity = ProductMaturityState.TEST_PROVEN,
        permittedLanguage = listOf("proven in automated tests"),
        prohibitedLanguage = listOf(
            "generally available", "production-ready", "runtime-proven", "live in production", "battle-tested",
        ),
        requiresEnvironmentQualification = true,
    ),
    MaturityLanguageRule(
        maturity = ProductMaturityState.RUNTIME_PROVEN,
        permittedLanguage = listOf("runtime-proven in a controlled environment", "proven in controlled runtime tests"),
        prohibitedLanguage = listOf(
            "generally available", "production-ready", "enterprise-grade", "available to all customers",
            "fully launched", "battle-tested",
        ),
        requiresEnvironmentQualification = true,
    ),
    MaturityLanguageRule(
        maturity = ProductMaturityState.GENERAL_AVAILABILITY,
        permittedLanguage = listOf("generally available"),
        prohibitedLanguage = listOf("guaranteed", "100% uptime", "risk-free"),
        requiresEnvironmentQualification = false,
    ),
)
