/*
 * Treats a local file path as a backup target and provides its size and streams to read and write
 * it; the path itself is left out of JSON output. Reads and size go through a check that throws an
 * IO error when the path is missing. Writes build the file through fileSafeConstructor and create
 * it if it is absent, so a write can come before any read.
 */
package kd.bos.olap.backup

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kd.bos.olap.common.fileSafeConstructor
import kd.bos.olap.util.Res

class DirectFile @JsonCreator constructor(@field:JsonIgnore var url: String) : BackupFile() {

    /**
     * Throws the missing-file IO error instead of returning zero when nothing exists at url.
     */
    @get:JsonIgnore
    val length: Long
        get() = _file.length()

    // The existing file at url; fails if it is missing.
    @get:JsonIgnore
    private val _file: File
        get() {
            val file = File(this.url)
            if (!file.exists())
                throw Res.getIOException(Res.DirectFileException_1, this.url)
            return file
        }

    @Throws(FileNotFoundException::class)
    internal fun inputStream(): InputStream {
        return FileInputStream(_file)
    }

    @Throws(IOException::class)
    internal fun outputStream(): OutputStream {
        val f = fileSafeConstructor(url)
        if (!f.exists()) f.createNewFile()
        return FileOutputStream(f)
    }
}
