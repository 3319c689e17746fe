/*
 * Supplies localized message templates from the "clientException" resource bundle and turns them
 * into exception messages. Bundles are loaded lazily for the locale set by setLocale and cached
 * per locale in a concurrent map. Each message property re-reads currentBundle on every access, so
 * a setLocale call affects all later messages. Callers read a template property, then pass it with
 * arguments to stringFormat or one of the exception factories, which fill it in with
 * String.format.
 */
package kd.bos.olap.util

import java.io.IOException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

/**
 * 在代码中寻找本地化资源。
 */
internal object Res {
  /**
   * Keyed by the requested locale; when the Chinese fallback is used, it is cached under the
   * requested locale, so that fallback lookup runs once per locale.
   */
  private val _bundles = ConcurrentHashMap<Locale, ResourceBundle>()
  /**
   * Starts as the JVM default locale and is read on every bundle access, so changing it redirects
   * all later lookups.
   */
  private var _locale: Locale = Locale.getDefault()

  /**
   * Resolved on every access; after the first load for a locale this is a map hit.
   */
  val currentBundle: ResourceBundle
    get() = getResourceBundle(_locale)

  fun setLocale(locale: Locale) {
    _locale = locale
  }

  /**
   * A missing bundle falls back to Locale.CHINESE; if that lookup also fails, its
   * MissingResourceException escapes, because an exception thrown inside a catch block is not
   * caught by the sibling catch. Other failures are rethrown as a plain Exception carrying only
   * the original's text.
   */
  private fun getResourceBundle(locale: Locale): ResourceBundle {
    return _bundles.getOrPut(locale) {
      try {
        ResourceBundle.getBundle("clientException", locale)
      } catch (e: MissingResourceException) {
        ResourceBundle.getBundle("clientException", Locale.CHINESE)//使用默认语言
      } catch (e: Exception) {
        throw Exception("获取资源发生错误:$e")
      }
    }
  }

  /**
   * Nullable args are allowed here; String.format renders a null argument as "null".
   */
  fun getRuntimeException(key: String,vararg args: Any?): RuntimeException {
    return RuntimeException(stringFormat(key, *args))
  }

  fun getIndexOutOfBoundsException(key: String, vararg args: Any): IndexOutOfBoundsException{

    return IndexOutOfBoundsException(stringFormat(key, *args))
  }

  fun getIOException(key: String, vararg args: Any): IOException{

    return IOException(stringFormat(key, *args))
  }

  /**
   * key is used directly as the format pattern, not looked up, so callers pass a resolved template
   * such as stringValidatorException_1. Formatting uses the loaded bundle's own locale, which may
   * differ from _locale after a fallback. For example, a template "name %s is invalid" with the
   * argument "ab" yields "name ab is invalid".
   */
  fun stringFormat(key: String, vararg args: Any?): String {
    return String.format(currentBundle.locale, key, *args)
  }

  /**
   * Each property below fetches its key afresh; getString throws MissingResourceException when the
   * key is absent from the bundle and its parents.
   */
  val CellSetException_1: String
    get() = currentBundle.getString("CellSetException_1")

  val CellSetException_2: String
    get() = currentBundle.getString("CellSetException_2")

  val CellSetException_3: String
    get() = currentBundle.getString("CellSetException_3")

  val CellSetException_4: String
    get() = currentBundle.getString("CellSetException_4")

  /**
   * Lookups use the key strings as written, whose capitalization can differ from the property
   * name, as with "CommonException_1" here.
   */
  val commonException_1: String
    get() = currentBundle.getString("CommonException_1")

  val CommonException_2: String
    get() = currentBundle.getString("CommonException_2")

  val DimensionFilterItemException_1: String
    get() = currentBundle.getString("DimensionFilterItemException_1")

  val DimensionFilterItemException_2: String
    get() = currentBundle.getString("DimensionFilterItemException_2")

  val DimensionFilterItemException_3: String
    get() = currentBundle.getString("DimensionFilterItemException_3")

  val DimensionFilterItemException_4: String
    get() = currentBundle.getString("DimensionFilterItemException_4")

  val DirectFileException_1: String
    get() = currentBundle.getString("DirectFileException_1")

  val MembersKeyException_1: String
    get() = currentBundle.getString("MembersKeyException_1")

  val MembersKeyException_2: String
    get() = currentBundle.getString("MembersKeyException_2")

  val MemberStorageTypesException_1: String
    get() = currentBundle.getString("MemberStorageTypesException_1")

  val olapConnectionFactoryException_1: String
    get() = currentBundle.getString("OlapConnectionFactoryException_1")

  val SaveCommandInfoException_1: String
    get() = currentBundle.getString("SaveCommandInfoException_1")

  val shrek_OlapConnectionException_1: String
    get() = currentBundle.getString("Shrek_OlapConnectionException_1")

  val shrek_OlapConnectionException_2: String
    get() = currentBundle.getString("Shrek_OlapConnectionException_2")

  val shrek_OlapDataReaderException_1: String
    get() = currentBundle.getString("Shrek_OlapDataReaderException_1")

  val shrek_OlapDataReaderException_2: String
    get() = currentBundle.getString("Shrek_OlapDataReaderException_2")

  val shrek_OlapDataReaderException_3: String
    get() = currentBundle.getString("Shrek_OlapDataReaderException_3")

  val shrek_OlapDataReaderException_4: String
    get() = currentBundle.getString("Shrek_OlapDataReaderException_4")

  val shrek_OlapDataWriterException_1: String
    get() = currentBundle.getString("Shrek_OlapDataWriterException_1")

  val stringValidatorException_1: String
    get() = currentBundle.getString("StringValidatorException_1")

  val stringValidatorException_2: String
    get() = currentBundle.getString("StringValidatorException_2")

  val stringValidatorException_3: String
    get() = currentBundle.getString("StringValidatorException_3")

  val stringValidatorException_4: String
    get() = currentBundle.getString("StringValidatorException_4")

  val stringValidatorException_5: String
    get() = currentBundle.getString("StringValidatorException_5")

  val ArrayJsonWriterException_1: String
    get() = currentBundle.getString("ArrayJsonWriterException_1")

  val ArrayJsonWriterException_2: String
    get() = currentBundle.getString("ArrayJsonWriterException_2")

  val ArrayJsonReaderException_1: String
    get() = currentBundle.getString("ArrayJsonReaderException_1")

  val ArrayJsonReaderException_2: String
    get() = currentBundle.getString("ArrayJsonReaderException_2")

  val ArrayJsonReaderException_3: String
    get() = currentBundle.getString("ArrayJsonReaderException_3")

  val ArrayJsonReaderException_4: String
    get() = currentBundle.getString("ArrayJsonReaderException_4")

  val ArrayJsonReaderException_5: String
    get() = currentBundle.getString("ArrayJsonReaderException_5")

  val ArrayJsonReaderException_6: String
    get() = currentBundle.getString("ArrayJsonReaderException_6")

  val ArrayJsonReaderException_7: String
    get() = currentBundle.getString("ArrayJsonReaderException_7")

  val UnsupportedDataTypeException: String
    get() = currentBundle.getString("UnsupportedDataTypeException")

  val UnsupportedCommandInfoException: String
    get() = currentBundle.getString("UnsupportedCommandInfoException")

  val VersionException_1: String
    get() = currentBundle.getString("VersionException_1")

  val PathsException_1: String
    get() = currentBundle.getString("PathsException_1")

  val OlapConnectionPoolException_1: String
    get() = currentBundle.getString("OlapConnectionPoolException_1")

  //---------sandbox-------------------
  val UnsupportedPSandboxCommandInfoException: String
    get() = currentBundle.getString("UnsupportedPSandboxCommandInfoException")

  /**
   * Same pattern as above; keys are resolved at read time, so these stay in step with the current
   * locale.
   */
  val PSandboxNameExistsException: String
    get() = currentBundle.getString("PSandboxNameExistsException")

  val CustomFunctionException_1: String
    get() = currentBundle.getString("CustomFunctionException_1")


}
