/*
 * A private RuntimeException with no message, usable only inside this file.
 */
package app.host.skill

private class SkillOutputLimitReachedException : RuntimeException()
