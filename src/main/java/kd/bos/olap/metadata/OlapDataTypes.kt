package kd.bos.olap.metadata

/**
 * Names are lowercase so name gives the lowercase text; `object` needs backticks because it is a
 * keyword.
 */
enum class OlapDataTypes {
    /// <summary>
    /// 对象
    /// </summary>
    `object`,
    /// <summary>
    /// 24.8浮点数
    /// </summary>
    decimal,
    /// <summary>
    /// 字符串
    /// </summary>
    string,
    /// <summary>
    /// 0到255 整数
    /// </summary>
    ubyte,
    /// <summary>
    /// 枚举
    /// </summary>
    enum,
    /// <summary>
    /// 32位整数
    /// </summary>
    int32,
    /// <summary>
    /// 64位整数
    /// </summary>
    int64,
    /// <summary>
    /// 时间
    /// </summary>
    date,

    time,

    /// <summary>
    /// 布尔
    /// </summary>
    boolean
}
