/*
 * A serializable snapshot of an exception: its top message and a flat text trace that covers the
 * whole cause chain.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 异常的信息
 */
class ExceptionInfo @JsonCreator constructor(@JsonProperty("errorMsg") val errorMsg: String, @JsonProperty("stackTrace") val stackTrace: ArrayList<String>) {
    /**
     * 构造函数
     * @param e 异常对象
     */
    constructor(e: Throwable) : this(e.message ?: "", arrayListOf()) {
        var current:Throwable? = e
        while (current!=null){

            // Each throwable adds a header such as "class java.lang.IllegalStateException: boom",
            // followed by its frames.
            stackTrace.add("${current::class.java}: ${current.localizedMessage}")
            for (trace in current.stackTrace) {
                stackTrace.add(trace.toString())
            }

            current = current.cause
        }
    }
}
