/*
 * The two events checked by AgentRunLifecycle.canTransition.
 */
package app.shared.domain.statemachine

enum class AgentRunEvent { BEGIN_STREAM, STOP }
