/*
 * Orders strings containing a dash after all strings without one, using plain string order within
 * each group, so "b" comes before "a-1".
 */
package kd.bos.olap.shrek.dataSources

object SandboxMeasureComparator : Comparator<String> {
    override fun compare(s1: String, s2: String): Int {
        val hasDash1 = s1.contains("-")
        val hasDash2 = s2.contains("-")
        if (hasDash1 && !hasDash2) {
            return 1
        }
        if (!hasDash1 && hasDash2) {
            return -1
        }
        return s1.compareTo(s2)
    }
}
