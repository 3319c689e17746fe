/*
 * Builds one pool from the builder and gives out OlapConnection objects bound to that pool.
 */
package kd.bos.olap.dataSources.pool

import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OlapConnectionStringBuilder

class OlapPooledDataSources(private val conBuilder: OlapPooledStringBuilder) {
    private val pool: OlapConnectionPool = OlapConnectionPool(conBuilder)
    fun getConnection(cubeName: String? = null): OlapConnection {
        return if (cubeName != null) {
            // The cube name is set as initialCatalog on the clone, so the shared builder is not
            // the one changed.
            val cubeBuilder: OlapConnectionStringBuilder = conBuilder.clone()
            cubeBuilder.initialCatalog = cubeName
            OlapConnection(cubeBuilder, pool)
        } else OlapConnection(conBuilder, pool)
    }

    fun close() {
        synchronized(pool) {
            pool.close()
        }
    }
}
