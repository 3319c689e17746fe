/*
 * Rebuilds a chain of exceptions from the text stack trace in an ExceptionInfo. create reads the
 * lines in order: a line starting with "class " opens a new entry, and each other line becomes a
 * frame parsed by getStackTraceElement. The entries are then linked so that the first entry is the
 * outermost exception and each later entry is the cause of the one before it. If parsing throws or
 * yields no entry, a single exception carrying errorMsg is returned instead.
 */
package kd.bos.olap.dataSources

/**
 * Passes true for both enableSuppression and writableStackTrace, so create can replace the
 * captured trace with the parsed frames.
 */
class OlapServerRuntimeException(message: String, cause: Throwable?) : RuntimeException(message, cause, true, true) {

    companion object {
        fun create(exInfo: ExceptionInfo): OlapServerRuntimeException {
            try {
                val exs = ArrayList<ExceptionData>()
                var currentExceptionData: ExceptionData? = null
                for (str in exInfo.stackTrace) {
                    if (str.startsWith("class ")) {
                        if (currentExceptionData != null) {
                            exs.add(currentExceptionData)
                        }
                        currentExceptionData = createExceptionData(str)
                    } else {
                        val element = getStackTraceElement(str)
                        // Frame lines that come before the first "class " line are dropped,
                        // because there is no entry yet to hold them.
                        currentExceptionData?.stackTraces?.add(element)
                    }
                }
                currentExceptionData?.let { exceptionData ->
                    exs.add(exceptionData)
                }
                var preException: OlapServerRuntimeException? = null
                // Walking backwards lets each new exception take the one built before it as its
                // cause; with entries A, B, C, the result is A caused by B, caused by C.
                for (i in exs.size - 1 downTo 0) {
                    val data = exs[i]
                    val ex = OlapServerRuntimeException(data.message, preException)
                    ex.stackTrace = data.stackTraces.toTypedArray()
                    preException = ex
                }
                // An empty stackTrace leaves preException null.
                return preException ?: OlapServerRuntimeException(exInfo.errorMsg, null)
            } catch (ex: Exception) {
                return OlapServerRuntimeException(exInfo.errorMsg, null)
            }
        }

        private fun createExceptionData(str: String): ExceptionData {
            val currentExceptionData = ExceptionData()

            // The search starts at index 6, just past "class ". The message starts two characters
            // after the colon, so "class a.B: boom" gives "boom". Without a colon the message
            // stays empty.
            val messageIndex = str.indexOf(":", 6)
            if (messageIndex >= 0) {
                currentExceptionData.message = str.substring(messageIndex + 2)
            }
            return currentExceptionData
        }

        private fun getStackTraceElement(str: String): StackTraceElement {
            var declaringClass = ""
            var methodName = ""
            var fileName = ""
            var lineNumberStr = ""
            val sb = StringBuilder(str.length)
            // State 0 reads the dotted class and method before '(', state 1 reads the file name,
            // state 2 reads the line number, and state 3 ignores the rest of the line.
            var state = 0
            val lastWord = StringBuilder(15)
            var i = 0
            val length = str.length
            while (i < length) {
                val c = str[i++]
                when (state) {
                    // Each dot moves the word read so far into the class name. In
                    // "a.b.C.run(C.java:12)" this gives the class "a.b.C", and "run" is left as
                    // the method when '(' arrives.
                    0 -> if (c == '.') {
                        if (sb.isNotEmpty()) {
                            sb.append('.')
                        }
                        sb.append(lastWord)
                        lastWord.setLength(0)
                    } else if (c == '(') {
                        methodName = lastWord.toString()
                        declaringClass = sb.toString()
                        lastWord.setLength(0)
                        sb.setLength(0)
                        state = 1
                    } else {
                        lastWord.append(c)
                    }
                    1 -> if (c == ':') {
                        fileName = sb.toString()
                        sb.setLength(0)
                        state = 2
                    } else if (c == ')') {
                        fileName = sb.toString()
                        // A closing parenthesis with no colon means there is no line number:
                        // "Native Method" gets -2 and any other text gets -1.
                        lineNumberStr = if (fileName == "Native Method") {
                            "-2"
                        } else "-1"
                        sb.setLength(0)
                        state = 3
                    } else {
                        sb.append(c)
                    }
                    2 -> if (c == ')') {
                        lineNumberStr = sb.toString()
                        state = 3
                    } else {
                        sb.append(c)
                    }
                }
            }
            // A missing or non-numeric line number becomes -1.
            val lineNumber = lineNumberStr.toIntOrNull() ?: -1
            return StackTraceElement(declaringClass, methodName, fileName, lineNumber)
        }

    }

    private class ExceptionData {
        var message: String = ""
        var stackTraces: MutableList<StackTraceElement> = ArrayList()
    }
}
