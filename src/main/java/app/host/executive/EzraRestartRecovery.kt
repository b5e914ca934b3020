/*
 * Reports whether durable state survived a restart and how many records of each kind were
 * recovered; realObjectivesRecovered defaults to zero.
 */
package app.host.executive

data class EzraRestartRecovery(
    val durableStatePreserved: Boolean,
    val claimsRecovered: Int,
    val terminologyRecovered: Int,
    val contentRecovered: Int,
    val risksRecovered: Int,
    val decisionsRecovered: Int,
    val lessonsRecovered: Int,
    val objectivesRecovered: Int,
    val realObjectivesRecovered: Int = 0,
)
