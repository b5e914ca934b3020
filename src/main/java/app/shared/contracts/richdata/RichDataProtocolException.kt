package app.shared.contracts.richdata

/** A Rich Data message, snapshot or saved state broke the protocol; [code] is safe to show. */
class RichDataProtocolException(val code: String) : RuntimeException(code)
