/*
 * Extends MetadataItem with member settings: an expression, a deprecated factor list serialized
 * under the key factors, and a storage type and aggregation shield rule kept in the property bag
 * instead of as serialized fields.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.metadata.MemberStorageTypes

/**
 * 成员元数据
 */
open class MemberMetadataItem : MetadataItem {
	constructor() : this("")

	constructor(name: String) : super(name) {}

	@JsonProperty("expression")
	var expression: ExpressionMetadataItem? = null

	/**
	 * 成员表达式因子
	 */
	@get:JsonIgnore
	@set:JsonIgnore
	@Deprecated("当前方法过时了，请使用expression 属性")
	var factors: MutableList<AggFactorMetadataItem>
		get() {
			// The backing list may be null; the first read replaces it with an empty list, so
			// callers always get a list.
			if (_factors == null) _factors = ArrayList<AggFactorMetadataItem>()
			return _factors!!
		}
		set(value) {
			_factors = value
		}
	@JsonProperty("factors")
	private var _factors: MutableList<AggFactorMetadataItem>? = null

	@Deprecated("当前方法过时了，请使用expression 属性")
	fun repairFactors(newFactors: MutableList<AggFactorMetadataItem>) {
		_factors = newFactors
	}

	fun clearExpression() {
		// Resets both the deprecated factors and the expression, leaving an empty factor list.
		_factors = ArrayList()
		expression = null
	}

	/**
	 * 成员存储类型
	 */
	@get:JsonIgnore
	@set:JsonIgnore
	var storageType: MemberStorageTypes
		get() {
			// An absent key reads as "", which means Stored.
			return MemberStorageTypes.codeToStorageType(getProperties()[storageTypeKey])
		}
		set(value) {
			// Stored is saved as an empty string instead of its code; any other type saves its
			// code, and a null code throws.
			if (value == MemberStorageTypes.Stored)
				getProperties().set(storageTypeKey, "")
			else
				getProperties().set(storageTypeKey, value.code!!)
		}

	/**
	 * 成员汇总屏蔽规则
	 */
	@get:JsonIgnore
	@set:JsonIgnore
	var memberAggShieldRule: String
		get() {
			return getProperties()["aggShieldRule"]
		}
		set(value) {
			getProperties().set("aggShieldRule", value)
		}

	companion object {
		// 存储类型
		val storageTypeKey: String = "storageType"

	}

}
