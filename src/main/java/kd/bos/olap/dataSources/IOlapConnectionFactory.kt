/*
 * Builds an IOlapConnection from the settings in an OlapConnectionStringBuilder.
 */
package kd.bos.olap.dataSources

interface IOlapConnectionFactory {
    fun CreateConnection(conBuilder: OlapConnectionStringBuilder): IOlapConnection
}
