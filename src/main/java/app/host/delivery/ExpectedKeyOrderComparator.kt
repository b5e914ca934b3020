/*
 * Orders map entries by their key's position in expectedInlined; keys missing from it get index -1
 * and so sort first.
 */
package app.host.delivery

private class ExpectedKeyOrderComparator(
    private val expectedInlined: Map<*, *>,
) : Comparator<Map.Entry<*, *>> {
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int = compareValues(
        expectedInlined.keys.indexOf(a.key),
        expectedInlined.keys.indexOf(b.key),
    )
}
