/*
 * Lists the action kinds, which are stored by name as action_type text.
 */
package app.host.persistence

enum class ConnectionActionType { CREATE_API_KEY, START_OAUTH, DISCONNECT, DELETE }
