/*
 * Wraps an HttpURLConnection and caches its output, input and error streams, so each is fetched
 * once and close() can close them together. Getting the output or input stream retries on
 * ConnectException before a last, unguarded attempt. A typical call order is: set properties and
 * streaming mode, write to outputStream, call validateResult to check the status, then read the
 * body through createReader, which decodes it by Content-Encoding. After close, the stream getters
 * and setRequestProperty throw IllegalStateException.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.util.JsonHelper
import net.jpountz.lz4.LZ4BlockInputStream

class BoxedHttpConnection(private val httpConnection: HttpURLConnection) : Closeable {
    val isClosed: Boolean
        get() = _isClosed
    /**
     * Set only by close and never reset, so a closed wrapper cannot be reused.
     */
    private var _isClosed = false


    private fun checkIsClosed(){
        if (_isClosed)
            throw IllegalStateException("connection is closed.")
    }
    fun setRequestProperty(key:String, value:String){
        checkIsClosed()
        httpConnection.setRequestProperty(key, value)
    }
    /**
     * Fetches the response stream directly, without retry or closed check, and stores it in the
     * cache that inputStream later returns.
     */
    fun getHeaderField(field: String?): String? {
        _inputStream = httpConnection.inputStream
        return httpConnection.getHeaderField(field)
    }

    fun setChunkedStreamingMode(chunkLen: Int) {
        httpConnection.setChunkedStreamingMode(chunkLen)
    }

    fun setFixedLengthStreamingMode(contentLength: Long) {
        httpConnection.setFixedLengthStreamingMode(contentLength)
    }

    val outputStream: OutputStream
        get() {
            checkIsClosed()
            // Returns the cached stream if present; otherwise it fetches one with retries and
            // stores it.
            return _outputStream ?: autoRetry{httpConnection.outputStream}.also {_outputStream = it}
        }
    val inputStream: InputStream
        get() {
            checkIsClosed()
            return _inputStream ?: autoRetry{httpConnection.inputStream}.also{_inputStream = it}
        }
    private val errorStream: InputStream
        get() {
            checkIsClosed()
            return _errorStream ?: httpConnection.errorStream.also {_errorStream = it}
        }

    private var _outputStream: OutputStream? = null
    private var _inputStream: InputStream? = null
    private var _errorStream: InputStream? = null

    /**
     * Attempts 1 to 3 return null after sleeping 1 s, 2 s and 3 s on ConnectException, so the wait
     * is at most 6 s before a fourth call whose exception propagates; other exceptions propagate
     * at once.
     */
    private fun <R : Any> autoRetry(getStream: ()->R): R =
        tryGetStreamCore(1, getStream)
                ?: tryGetStreamCore(2, getStream)
                ?: tryGetStreamCore(3, getStream)
                ?: getStream.invoke()

    private fun <R : Any> tryGetStreamCore(retryCount: Int, getStream: ()->R?): R?{
        return try {
            getStream.invoke()
        } catch (ex: ConnectException){
            Thread.sleep(retryCount * 1000L)
            null
        }
    }


    fun createReader(): BufferedReader {
        val contentEncoding = getHeaderField("Content-Encoding")
        // lz4, gzip and deflate get decompressing wrappers, a missing header uses the raw stream,
        // and any other encoding throws.
        val stream = if (contentEncoding != null) when (contentEncoding) {
            "lz4" -> LZ4BlockInputStream(inputStream)
            "gzip" -> GZIPInputStream(inputStream)
            "deflate" -> InflaterInputStream(inputStream)
            else -> throw RuntimeException("Not Support Content-Encoding : $contentEncoding")
        } else inputStream
        // The body is decoded as UTF-8.
        return BufferedReader(InputStreamReader(stream, "UTF-8"))
    }

    internal fun validateResult() {
        val code = httpConnection.responseCode
        if (code != 200) {
            // Error body lines are joined with the platform line separator, with no trailing
            // separator.
            val strBuilder = StringBuilder()
            errorStream.bufferedReader().use {
                var line: String? = it.readLine()
                val lineSeparator = System.lineSeparator()
                while (line != null) {
                    if (strBuilder.isNotEmpty()) {
                        strBuilder.append(lineSeparator)
                    }
                    strBuilder.append(line)
                    line = it.readLine()
                }
            }
            // A 500 body is parsed as ExceptionInfo JSON and rethrown as
            // OlapServerRuntimeException; any other non-200 code throws RuntimeException with the
            // raw text.
            if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                val exInfo: ExceptionInfo = JsonHelper.jsonToObject(strBuilder.toString(), ExceptionInfo::class.java)
                throw OlapServerRuntimeException(exInfo.errorMsg, OlapServerRuntimeException.create(exInfo))
            }
            throw RuntimeException(strBuilder.toString())
        }
        _inputStream = httpConnection.inputStream // keep the response stream once the status is OK
    }

    override fun close() {
        // Each stream is closed in its own try, so an IOException on one does not stop the others
        // from closing; then the references are cleared.
        if (!_isClosed) {
            _isClosed = true
            try {
                _outputStream?.close()
            } catch (_: IOException) {
            }
            try {
                _inputStream?.close()
            } catch (_: IOException) {
            }
            try {
                _errorStream?.close()
            } catch (_: IOException) {
            }
            _outputStream = null
            _inputStream = null
            _errorStream = null
        }
    }
}
