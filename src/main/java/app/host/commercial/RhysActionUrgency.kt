/*
 * Action urgency levels whose priorityWeight falls from IMMEDIATE (400) to MONITOR (100).
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysActionUrgency(val priorityWeight: Int) {
    IMMEDIATE(400),
    THIS_WEEK(300),
    THIS_MONTH(200),
    MONITOR(100)
}
