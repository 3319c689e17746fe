/*
 * Replays a backup to the server over the TCP client in a fixed order. It first calls
 * beforeExecute, then writes a RECOVERY message carrying the cube name and the command as JSON.
 * Next it streams the source file's raw bytes through the client's output stream, and ends with
 * EOF through execute.
 */
package kd.bos.olap.shrek.dataSources.tcp

import kd.bos.olap.backup.DirectFile
import kd.bos.olap.dataSources.IOlapRecovery
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.util.JsonHelper

class OlapTcpRecovery(private val cmdInfo: RecoveryCommandInfo, private val tcpClient: OlapTcpClient):IOlapRecovery {
    override fun recovery() {
        tcpClient.beforeExecute()
        tcpClient.write(
            RequestMessageInfo.MessageInfo.newBuilder()
                .setType(RequestMessageInfo.Type.RECOVERY)
                .setRecovery(
                    RequestMessageInfo.Recovery.newBuilder()
                        .setCubeName(cmdInfo.cubeName)
                        .setCommand(JsonHelper.objectToJson(cmdInfo))
                        .build()
                )
                .build()
        )
        val file=cmdInfo.source
        // use closes the client stream even if copying fails; a source that is not a DirectFile
        // sends no bytes but is still flushed.
        tcpClient.createOutputStream().use {
            outStream->
            if(file is DirectFile){
                file.inputStream().use {
                    val buf=ByteArray(1024)
                    // Copies 1024 bytes at a time until read returns -1 at end of stream.
                    var len=it.read(buf)
                    while(len>=0){
                        outStream.write(buf, 0,len)
                        len=it.read(buf)
                    }
                }
            }
            outStream.flush()
        }
        tcpClient.execute(
            RequestMessageInfo.MessageInfo.newBuilder()
                .setType(RequestMessageInfo.Type.EOF)
                .build()
        )
    }
}
