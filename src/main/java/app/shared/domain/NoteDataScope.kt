package app.shared.domain

import kotlinx.serialization.Serializable

/** Data categories an executive's knowledge access may cover. */
@Serializable
enum class NoteDataScope { COMPANY, EXECUTIVE_PRIVATE, CUSTOMER, FINANCIAL, PERSONAL, SECURITY }
