/*
 * Adds typed pool settings over the base builder's string entries, storing each under a fixed key
 * and converting numbers to and from text.
 */
package kd.bos.olap.dataSources.pool

import kd.bos.olap.dataSources.OlapConnectionStringBuilder

class OlapPooledStringBuilder(connectionString: String) : OlapConnectionStringBuilder(connectionString) {

    /**
     * 用户名
     */
    var userName: String
        get() = this["userName"]
        set(value) {
            this["userName"] = value
        }

    /**
     * 密码
     */
    var password: String
        get() = this["password"]
        set(value) {
            this["password"] = value
        }

    /**
     * 连接池最小连接数
     */
    var minPoolSize: Int
        get() = this["minPoolSize"].toInt()
        set(value) {
            // Numbers are stored as decimal text, and the getter parses that text back with toInt,
            // which throws NumberFormatException on text that is not an integer.
            this["minPoolSize"] = value.toString()
        }

    /**
     * 连接池最大连接数
     */
    var maxPoolSize: Int
        get() = this["maxPoolSize"].toInt()
        set(value) {
            this["maxPoolSize"] = value.toString()
        }

    /**
     * 最大等待时间(ms)
     */
    var maxWaitTime: Long
        get() = this["maxWaitTime"].toLong()
        set(value) {
            this["maxWaitTime"] = value.toString()
        }
}
