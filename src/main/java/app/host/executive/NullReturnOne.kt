/*
 * A no-argument function object whose invoke always returns null.
 */
package app.host.executive

private object NullReturnOne :
    () -> Nothing? {
    override fun invoke(): Nothing? = null
}
