package kd.bos.olap.dataSources

import java.util.Locale

import kd.bos.olap.shrek.dataSources.Shrek_OlapConnection
import kd.bos.olap.shrek.dataSources.tcp.OlapTcpConnection
import kd.bos.olap.util.Res

/**
 * The provider is matched after lowercasing, so "Kingdee.OLAP.Shrek" selects Shrek_OlapConnection,
 * and "kingdee.olap.shrek.tcp" selects OlapTcpConnection.
 */
internal object OlapConnectionFactory : IOlapConnectionFactory {
    /**
     * Connect to the factory interface.
     * @param conBuilder: links the string structure.
     * The provider attribute of conBuilder selects the Shrek connection or the Shrek TCP connection;
     * any other provider throws.
     * @return The "adapter" interface corresponding to the OLAP data source.
     */
    override fun CreateConnection(conBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // 查找支持对应provider的"适配器"创建出相应的连接
        return when (conBuilder.provider.lowercase(Locale.getDefault())) {
            "kingdee.olap.shrek" -> Shrek_OlapConnection(conBuilder)
            "kingdee.olap.shrek.tcp" -> OlapTcpConnection(conBuilder)
            else -> throw RuntimeException(Res.olapConnectionFactoryException_1)
        }
    }
}
