package app.host.account

/** The grounded prompt for an executive consultation and how its raw model reply is finished. */
class AccountExecutivePortalContext(
    val prompt: String,
    val fallback: () -> String?,
    val resolveReply: (String) -> String,
)
