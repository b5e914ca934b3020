package app.shared.domain

import kotlinx.serialization.Serializable

/** How far an executive may act on the company knowledge it can see. */
@Serializable
enum class ExecutiveMandate { READ_ONLY, ADVISORY, OPERATING, GOVERNING }
