/*
 * Custom function named bcmChildren that needs at least version 9.4 and composes call text for a
 * single argument only.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version
import kd.bos.olap.util.Res

/**
 * 往下层所有下一层维度成员（注意，统计型等全部成员）
 */
object BCMChildren : CustomFunction() {
	override val name: String = "bcmChildren"
	private val ver9_4 = Version(9, 4)
	override val minVersion: Version
		get() = ver9_4

	override fun compose(value: String): String {
		// Arguments with a dot are wrapped in brackets, so "a.b" gives "bcmChildren([a.b])" while
		// "x" gives "bcmChildren(x)".
		return if (value.contains("."))
			"$name([$value])"
		else "$name($value)"
	}
	/**
	 * The multi-argument form always throws CustomFunctionException_1.
	 */
	override fun compose(vararg value: String): String = throw Res.getRuntimeException(Res.CustomFunctionException_1, name)
}
