/*
 * Builds paths and files only after rejecting any segment containing two consecutive dots,
 * throwing a runtime exception instead.
 */
package kd.bos.olap.common

import java.io.File
import java.nio.file.Path

import kd.bos.olap.util.Res

object Paths {

    fun get(first: String, vararg more: String): Path {
        // Each extra segment is checked before the first one.
        more.forEach {
            checkPath(it)
        }
        return java.nio.file.Paths.get(checkPath(first), *more)
    }

    internal fun checkPath(path: String): String {
        if (path.contains("..")) {
            throw Res.getRuntimeException(Res.PathsException_1, path)
        } else {
            return path
        }
    }

}

fun fileSafeConstructor(path: String): File {
    return File(Paths.checkPath(path))
}
