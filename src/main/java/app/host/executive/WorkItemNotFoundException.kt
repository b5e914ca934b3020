/*
 * Unchecked exception whose message is built as "work item <id> not found" from the given id.
 */
package app.host.executive

class WorkItemNotFoundException(workItemId: String) : RuntimeException("work item $workItemId not found")
