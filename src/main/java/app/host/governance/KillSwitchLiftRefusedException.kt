package app.host.governance

/**
 * Signals that an attempt to lift a kill-switch freeze was refused.
 */
public class KillSwitchLiftRefusedException(message: String) : IllegalStateException(message)
