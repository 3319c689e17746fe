package kd.bos.olap.dataSources

import java.net.InetSocketAddress
import java.net.SocketAddress

import kd.bos.olap.common.PropertyBag

/**
 * OLAP data source connection string encapsulation.
 * @remarks
 * The connection string format is:
 * 1. Connection properties written as key=value, separated by ";"
 *
 * The connection specifies the connection properties that are described in the following:
 * 1. provider: the type of the database source.
 *
 * @param connectionString connects the string.
 */
open class OlapConnectionStringBuilder(connectionString: String = "") : PropertyBag() {
    var provider: String
        /**
         * Set Get the database source type to connect.
         */
        get() = this["provider"]
        set(value) {
            set("provider", value)
        }
    var forTest: String
        /**
         * Get or set is test state.
         */
        get() = this["isForTest"]
        set(value) {
            set("isForTest", value)
        }
    var applicationName: String
        /**
         * Set Get client Application name.
         */
        get() = this["applicationname"]
        set(value) {
            set("applicationname", value)
        }
    var dataSource: String
        /**
         * Set Get the server name.
         */
        get() = this["datasource"]
        set(value) {
            set("datasource", value)
        }
    var tenantId: String
        /**
         * Set and get the tenant id.
         */
        get() = this["tenantid"]
        set(value) {
            set("tenantid", value)
        }
    var initialCatalog: String
        /**
         * Set the initial Cube name for a connection.
         */
        get() = this["initialcatalog"]
        set(value) {
            set("initialcatalog", value)
        }
    var persistentSandboxName: String
        /**
         * Get and set sand box environment.
         */
        get() = this["persistentSandboxName"]
        set(value) {
            set("persistentSandboxName", value)
        }
    var nestedOpenClose: Boolean
        /**
         * Set the connection status state to nested.
         */
        get() = java.lang.Boolean.parseBoolean(this["nestedOpenClose"])
        set(value) {
            set("nestedOpenClose", value.toString())
        }
    var connectionString: String
        /**
         * Gets the whole connection string, or parses and sets one.
         */
        get() {
            // Pairs are joined with ";" in bag order with no trailing separator, e.g. provider=a
            // and datasource=h:1 give "provider=a;datasource=h:1".
            val sb = StringBuilder()
            for (kv in this) {
                if (sb.isNotEmpty()) sb.append(";")
                sb.append("${kv.key}=${kv.value}")
            }
            return sb.toString()
        }
        set(value) {
            // Merges into the existing pairs without clearing them; keys absent from the new
            // string keep their old values.
            parse(value)
        }
    /**
     * The client version of the connection.
     */
    internal val clientVersion: String
        get() = this["clientversion"]
    var language: String
        /**
         * Set up connection client language.
         */
        get() = this["language"]
        set(value) {
            set("language", value)
        }
    /**
     * Connect the server timeout in seconds. Set to zero if there is no timeout (not recommended).
     */
    @Deprecated("old stuff, please using connectTimeout()", ReplaceWith(expression = "connectTimeout"))
    var timeout: Int
        get() = (this["timeout"].toIntOrNull() ?: 0)
        set(value) {
            // A non-positive value removes the key, so the getter then reads 0.
            if (value <= 0) remove("timeout")
            else set("timeout", value.toString())
        }
    var connectTimeout: Int
        get() {
            var v = this["connectTimeout"]
            // Falls back to the legacy "timeout" key, e.g. "timeout=30" alone gives a
            // connectTimeout of 30; a non-numeric value gives 0.
            if (v.isEmpty()) v = this["timeout"]
            return (v.toIntOrNull() ?: 0)
        }
        set(value) {
            if (value <= 0) remove("connectTimeout")
            else set("connectTimeout", value.toString())
        }

    /**
     * read 超时，单位秒
     */
    var readTimeout: Int
        get() = (this["readTimeout"].toIntOrNull() ?: 0)
        set(value) {
            // A non-positive value removes the key, so the getter then reads 0 (no read timeout
            // set).
            if (value <= 0) remove("readTimeout")
            else set("readTimeout", value.toString())
        }

    init {
        parse(connectionString)
    }

    /**
     * Parsing the configuration string.
     * @param connectionString connects the string.
     */
    private fun parse(connectionString: String) {
        // An empty string leaves the bag unchanged.
        if (connectionString.isEmpty()) return

        val regex = "\\s+".toRegex()
        // 替换所有的空白
        var connectionStr = connectionString.replace(regex, "")
        val len = connectionStr.length
        // One trailing ";" is dropped so the split below yields no empty last entry, e.g.
        // "a=1;b=2;" gives ["a=1", "b=2"].
        if (connectionStr.lastIndexOf(";") == len - 1) {
            connectionStr = connectionStr.removeRange(len - 1, len).toString()
        }
        val pros = connectionStr.split(";")
        // A key repeated later overrides the earlier one; "k=" has an empty value, so set removes
        // k instead of storing it. A value keeps any "=" after the first, and an entry with no "="
        // (such as the empty one between ";;") is skipped.
        pros.map { it.split("=", limit = 2) }.filter { it.size == 2 }.forEach { this[it[0]] = it[1] }
    }

    /**
     * Set the name of the property.
     * @param propertyName Property name.
     * @param value The value of an attribute.
     */
    override operator fun set(propertyName: String, value: String) {
        // Empty values are never stored, so connectionString never emits "k=".
        if (value == "") this.remove(propertyName)
        else super.set(propertyName, value)
    }

    /**
     * Returns a connection string.
     */
    override fun toString(): String {
        return connectionString
    }

    internal fun clone(): OlapConnectionStringBuilder {
        // The copy is rebuilt from the string form, so it shares no pairs with this bag.
        return OlapConnectionStringBuilder(this.connectionString)
    }

    companion object {
        fun parseDatasource(dataSource: String): SocketAddress {
            val address = dataSource.split(":")
            // Exactly host:port is accepted, e.g. "olap1:9000"; any other count of ":" parts fails
            // require, and a non-numeric port throws NumberFormatException.
            require(address.size == 2)
            // Left unresolved, so no name lookup happens here.
            return InetSocketAddress.createUnresolved(address[0], address[1].toInt())
        }
    }
}
