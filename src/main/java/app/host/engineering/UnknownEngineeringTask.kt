/*
 * EngineeringTaskService throws this whenever loadTask finds no task for the id.
 */
package app.host.engineering

public class UnknownEngineeringTask(taskId: String) : IllegalArgumentException("unknown engineering task: $taskId")
