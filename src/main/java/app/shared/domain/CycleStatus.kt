package app.shared.domain

import kotlinx.serialization.Serializable

/** An operating cycle accepts contributions only while OPEN or COLLECTING. */
@Serializable
enum class CycleStatus { OPEN, COLLECTING, SYNTHESISING, CLOSED, CANCELLED }
