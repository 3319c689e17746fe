package kd.bos.olap.metadata

/**
 * Unknown is first, so ordinal 0 means Unknown; inserting constants shifts the later ordinals.
 */
enum class MetadataTypes {
    Unknown,
    /// <summary>
    /// 多维数据库
    /// </summary>
    Cube,
    /// <summary>
    /// 维
    /// </summary>
    Dimension,
    /// <summary>
    /// 层次
    /// </summary>
    Hierarchy,
    /// <summary>
    /// 级别
    /// </summary>
    Level,
    /// <summary>
    /// 度量值
    /// </summary>
    Measure,
    /// <summary>
    /// 成员
    /// </summary>
    Member,
    /// <summary>
    /// 枚举
    /// </summary>
    Enums,
    /// <summary>
    /// 枚举值
    /// </summary>
    EnumMember,
    /// <summary>
    /// 分区
    /// </summary>
    Partition,
    /// <summary>
    /// 聚合引子
    /// </summary>
    AggFactor,
    /// <summary>
    /// 聚合黑名单
    /// </summary>
    AggShieldRule,
    /// <summary>
    /// 无效数据Cube
    /// </summary>
    ValidDataRule,
    /// <summary>
    /// 沙盒
    /// </summary>
    Sandbox,
    /// <summary>
    /// 分段
    /// </summary>
    PiecewiseExpression,
    /// <summary>
    /// Cube数据
    /// </summary>
    CubeDataScope

}
