package kd.bos.olap.validdata

import kd.bos.olap.dataSources.MetadataItem

/**
 * 有效数据规则
 */
abstract class ValidDataRuleMetadataItem(name: String) : MetadataItem(name)
