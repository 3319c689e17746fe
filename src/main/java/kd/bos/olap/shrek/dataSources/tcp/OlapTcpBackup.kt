/*
 * Backs up a cube over the TCP client and writes the returned bytes into a local file. backup
 * sends a BACKUP request carrying the cube name and the whole command as JSON. It then asks the
 * client for a DATA message, whose first extended property names the file. That name must be
 * relative and contain no '..' segment. It is joined to the target directory, and the client's
 * input stream is copied into the target's output. Only DirectFile targets are handled.
 */
package kd.bos.olap.shrek.dataSources.tcp

import kd.bos.olap.backup.DirectFile
import kd.bos.olap.common.Paths
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.IOlapBackup
import kd.bos.olap.util.JsonHelper

class OlapTcpBackup(private val cubeName: String,
                    private val cmdInfo: BackupCommandInfo,
                    private val tcpClient: OlapTcpClient) : IOlapBackup {

    override fun backup() {
        tcpClient.beforeExecute()

        val target = cmdInfo.target
        // Targets that are not DirectFile match no branch and nothing is sent.
        when (target) {
            is DirectFile -> {
                require(target.url.isNotEmpty())

                val messageInfo = RequestMessageInfo.MessageInfo.newBuilder()
                    .setType(RequestMessageInfo.Type.BACKUP)
                    .setBackup(
                        RequestMessageInfo.Backup.newBuilder()
                            .setCubeName(cubeName)
                            .setCommand(JsonHelper.objectToJson(cmdInfo))
                            .build()
                    )
                    .build()
                tcpClient.writeAndFlush(messageInfo)

                backupToDirectFile(target)
            }
        }
    }

    private fun backupToDirectFile(target: DirectFile) {
        val messageInfo = tcpClient.getMessageInfo(RequestMessageInfo.Type.DATA)
        // Throws if the DATA message has no extended properties.
        val extProperty = messageInfo.extPropertiesList[0]
        require(extProperty.key == "Content-Disposition")
        var fileName = extProperty.value
        // For "attachment; filename=cube.bak" this keeps "cube.bak". With no '=', indexOf gives -1
        // and the whole value is kept.
        fileName = fileName.substring(fileName.indexOf("=") + 1)
        requireRelativeFileName(fileName)

        val input = tcpClient.createInputStream()

        // The target's url is replaced by the full file path, so the directory is lost from that
        // object.
        target.url = Paths.get(target.url, fileName).toString()
        val buf = ByteArray(1024)
        val output = target.outputStream()
        try {
            var lengthRead = input.read(buf)
            // read returns -1 at end of stream; a 0-byte read keeps looping.
            while (lengthRead >= 0) {
                output.write(buf, 0, lengthRead)
                lengthRead = input.read(buf)
            }
        } finally {
            input.close()
            output.close()
        }
    }

    private fun requireRelativeFileName(fileName: String) {
        require(fileName.isNotEmpty())
        // isAbsolute depends on the platform, so leading slashes and backslashes are also checked
        // explicitly.
        require(!java.io.File(fileName).isAbsolute && !fileName.startsWith("/") && !fileName.startsWith("\\"))
        // Rejects drive-letter forms such as "C:x".
        require(!(fileName.length > 1 && fileName[1] == ':'))
        // "a/../b" fails, but "a..b" passes because only whole segments are compared.
        require(fileName.split('/', '\\').none { it == ".." })
    }
}
