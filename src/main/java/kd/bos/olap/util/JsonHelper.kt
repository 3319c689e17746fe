package kd.bos.olap.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import java.io.IOException

/**
 * Json 帮助类。
 */
internal object JsonHelper {
  /**
   * Shared by every method here; its settings are applied once in init before any call can use it.
   */
  val mapper = ObjectMapper()

  val defaultFactory: JsonFactory
    get() = _defaultFactory

  /**
   * Both settings affect only writing; reading through mapper is unchanged.
   */
  init {
    // 动态解析映射 JSON 属性时使用的策略：忽略 null 值。
    this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    // 动态解析映射 Map Key 时，通过 Map 的 Key 属性进行排序。
    this.mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
  }

  /**
   * 通过 Json 字符串创建指定数据类型。
   *
   * @param json Json 字符串。
   * @param valueType 目标类型。
   * @typeparam T 类型参数。
   * @return 创建好的引用对象。
   * @throws IOException
   * 1，Json 反序列化失败。<br></br>
   * 2，Json 字段映射失败。
   */
  @Throws(IOException::class, JsonParseException::class, JsonMappingException::class)
  fun <T> jsonToObjectForCommand(json: String, valueType: Class<T>): T {
    // Parse errors surface as JsonParseException and type mismatches as JsonMappingException, both
    // IOException subclasses.
    return JsonHelper.mapper.readValue<T>(json, valueType)
  }

  /**
   * 通过 Json 字符串创建指定数据类型。
   *
   * @param json Json 字符串。
   * @param valueType 目标类型。
   * @typeparam T 类型参数。
   * @return 创建好的引用对象。
   * @throws IOException
   * 1，Json 反序列化失败。<br></br>
   * 2，Json 字段映射失败。
   */
  @Throws(IOException::class, JsonParseException::class, JsonMappingException::class)
  fun <T> jsonToObject(json: String, valueType: Class<T>): T {
      return JsonHelper.mapper.readValue(json, valueType)
  }

  /**
   * 通过对象创建 Json 字符串。
   *
   * @param obj 引用对象。
   * @return 创建好的 Json 字符串。
   * @throws IOException
   * 1，Json 序列化失败。<br></br>
   * 2，Json 字段映射失败。
   */
  @Throws(IOException::class)
  fun objectToJson(obj: Any): String {
    return JsonHelper.mapper.writeValueAsString(obj)
  }

    /**
     * A separate factory, not the mapper's own, so it carries none of the mapper settings.
     */
    private val _defaultFactory = JsonFactory()
}
