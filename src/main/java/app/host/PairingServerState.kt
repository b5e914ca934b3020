package app.host

/** Local port of the pairing server, or null when none is set. */
object PairingServerState {
  /**
   * Volatile so a port set on one thread is seen by readers on others.
   */
  @Volatile
  var port: Int? = null
    internal set
}
