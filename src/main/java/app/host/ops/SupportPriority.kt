/*
 * Three support priority levels; declaration order gives ordinals P1=0, P2=1, P3=2.
 */
package app.host.ops

enum class SupportPriority { P1, P2, P3 }
