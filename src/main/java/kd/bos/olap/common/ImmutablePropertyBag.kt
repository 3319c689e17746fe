/*
 * Wraps a string map as a read-only Map whose get and contains fall back to a case-insensitive key
 * match, while the standard Map members stay exact and simply delegate to the wrapped map.
 */
package kd.bos.olap.common

import java.util.Locale

open class ImmutablePropertyBag(private val realMap: Map<String, String> = LinkedHashMap()) : Map<String,String> {

    override fun get(key: String): String {
        val value = realMap[key]
        if(value != null)
            return value
        // No exact key, so scan for a key equal ignoring case; a miss yields an empty string, so
        // get never returns null.
        val entry = search(key)
        return if(entry == null) "" else entry.value
    }
    protected fun search(propertyName: String): Map.Entry<String, String>? {
        val toSearch = propertyName.lowercase(Locale.getDefault())
        for (entry in realMap)
        {
            // The length check skips the lowercase conversion for keys that cannot match; both
            // sides use the default locale.
            if (entry.key.length == toSearch.length && entry.key.lowercase(Locale.getDefault()) == toSearch)
            {
                return entry
            }
        }
        return null
    }
    operator fun contains(propertyName: String): Boolean {
        if (realMap.containsKey(propertyName))
            return true
        val entry = search(propertyName)
        return entry != null
    }
    val count: Int
        get() {
            return realMap.count()
        }
    override val entries: Set<Map.Entry<String, String>>
        get() {
            return realMap.entries
        }
    override val keys: Set<String>
        get() {
            return realMap.keys
        }
    override val size: Int
        get() {
            return realMap.size
        }
    override val values: Collection<String>
        get() {
            return realMap.values
        }

    /**
     * Exact match only, unlike contains.
     */
    override fun containsKey(key: String): Boolean {
        return realMap.containsKey(key)
    }

    override fun isEmpty(): Boolean {
        return realMap.isEmpty()
    }
    override fun containsValue(value: String): Boolean {
        return realMap.containsValue(value)
    }
}
