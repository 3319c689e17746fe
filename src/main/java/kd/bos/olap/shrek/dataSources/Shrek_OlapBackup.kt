/*
 * Saves a backup that the server returns on the connection into a DirectFile target; any other
 * BackupFile kind is ignored. The url is checked before any data is read. The file name is taken
 * from the Content-Disposition header after its first '='.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.backup.BackupFile
import kd.bos.olap.backup.DirectFile
import kd.bos.olap.common.Paths
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.IOlapBackup

public class Shrek_OlapBackup(
    private val conn: BoxedHttpConnection,
    private val commandInfo: BackupCommandInfo
):IOlapBackup {

    override fun backup() {
        val backupFile: BackupFile = commandInfo.target
        when (backupFile) {
            is DirectFile -> {
                if (backupFile.url.isEmpty()) {
                    throw IllegalArgumentException("net set url property.")
                }
            }
        }
        when (backupFile) {
            is DirectFile -> writeToLocalFile(backupFile)
        }
    }

    private fun writeToLocalFile(target: DirectFile) {
        val input = conn.inputStream
        // A missing header makes !! throw a NullPointerException before anything is written.
        var disposition = conn.getHeaderField("Content-Disposition")!!
        disposition = fileNameOf(disposition.substring(disposition.indexOf("=") + 1))
        // target.url is replaced by the directory joined with the name, so outputStream() opens
        // the file itself.
        target.url = Paths.get(target.url, disposition).toString()
        val b = ByteArray(1024)
        val output = target.outputStream()
        try {
            // Copies in 1024-byte chunks until read returns -1; the finally block closes both
            // streams even if the copy fails.
            var len = input.read(b)
            while (len >= 0) {
                output.write(b, 0, len)
                len = input.read(b)
            }
        } finally {
            input.close()
            output.close()
        }
    }

    private fun fileNameOf(value: String): String {
        // Keeps only the text after the last '/' or '\'; for example "a/b\c.bak" gives "c.bak". An
        // empty result, "." or ".." is rejected.
        val name = value.substring(maxOf(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1)
        if (name.isEmpty() || name == "." || name == "..") {
            throw IllegalArgumentException("invalid file name: $value")
        }
        return name
    }
}
