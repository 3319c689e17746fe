/*
 * Uploads backup data to the server for recovery. The command travels as a JSON header, and when
 * the source is a DirectFile its bytes are streamed as the request body, with a fixed length
 * declared first so the body is not buffered. validateResult checks the server response once the
 * body is written.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.backup.DirectFile
import kd.bos.olap.dataSources.IOlapRecovery
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.util.JsonHelper

class Shrek_OlapRecovery(private val conn: BoxedHttpConnection, private val cmdInfo: RecoveryCommandInfo) : IOlapRecovery{
    override fun recovery() {
        conn.setRequestProperty("cubeName", cmdInfo.cubeName)
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.setRequestProperty("command", JsonHelper.objectToJson(cmdInfo))
        val source = cmdInfo.source
        if (source is DirectFile) {
            conn.setFixedLengthStreamingMode(source.length)
        }

        conn.outputStream.use { writeStream ->
            if (source is DirectFile) {
                source.inputStream().use { readStream ->
                    val bytes = ByteArray(1024)
                    var len = readStream.read(bytes)
                    // read returns -1 at end of stream, which ends the copy loop; each chunk is at
                    // most 1024 bytes.
                    while(len>=0){
                        writeStream.write(bytes, 0,len)
                        len = readStream.read(bytes)
                    }
                }
            }
            writeStream.flush()
        }
        conn.validateResult()
    }
}
