/*
 * Adds writes to the case-insensitive read-only bag over the same map; setting a name replaces any
 * key equal to it ignoring case, so the latest casing is the one stored.
 */
package kd.bos.olap.common

open class PropertyBag(private val realMap : MutableMap<String, String> = HashMap<String, String>()) : ImmutablePropertyBag(realMap) {

    open operator fun set(propertyName: String, value: String) {
        // An exact key is overwritten in place without validating the name again.
        if (realMap.containsKey(propertyName)) {
            realMap[propertyName] = value
            return
        }
        VerifyPropertyName(propertyName)

        val entry = search(propertyName)
        if (entry != null) {
            realMap.remove(entry.key)
        }

        realMap[propertyName] = value
    }

    protected open fun VerifyPropertyName(propertyName: String): String {
        // Names must be non-empty and use only ASCII letters, digits and underscore, e.g. "col_1"
        // passes and "col-1" throws.
        if (!isPropertyName(propertyName)) {
            throw IllegalArgumentException(propertyName)
        }
        return propertyName
    }

    fun remove(propertyName: String): Boolean {
        // Tries the exact key first, then one case-insensitive match.
        val value = realMap.remove(propertyName)
        if (value != null)
            return true

        val entry = search(propertyName)
        if (entry != null) {
            realMap.remove(entry.key)
            return true
        }

        return false
    }

    private fun isPropertyName(propertyName: String): Boolean {
        fun Char.isIdentifierPart(): Boolean {
            return this == '_' || ('A' <= this && this <= 'Z') || ('a' <= this && this <= 'z') || ('0' <= this && this <= '9')
        }

        if (propertyName.isEmpty())
            return false
        return propertyName.all {
            it.isIdentifierPart()
        }
    }
}
