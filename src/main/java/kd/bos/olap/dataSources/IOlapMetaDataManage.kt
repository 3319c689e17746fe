/*
 * Declares one metadata update operation taking no arguments and returning nothing.
 */
package kd.bos.olap.dataSources

interface IOlapMetaDataManage {
    fun updateMetadata()
}
