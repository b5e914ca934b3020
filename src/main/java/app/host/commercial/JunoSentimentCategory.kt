package app.host.commercial

/** Qualitative sentiment category. */
enum class JunoSentimentCategory { POSITIVE, NEUTRAL, NEGATIVE, MIXED }
