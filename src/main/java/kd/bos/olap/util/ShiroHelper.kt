/*
 * Builds an HTTP Basic Authorization value by Base64-encoding "username:password" in UTF-8; "a"
 * and "b" give "Basic YTpi".
 */
package kd.bos.olap.util

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Base64

/**
 * Shiro 帮助类，用于某些特殊验证处理。
 */
internal object ShiroHelper {

  @Throws(UnsupportedEncodingException::class)
  fun getBasicAuthorizationHeaderValue(username: String, password: String): String {
    val valueBytes = "$username:$password".toByteArray(Charset.forName("UTF-8"))
    return "Basic ${String(Base64.getEncoder().encode(valueBytes))}"
  }
}
