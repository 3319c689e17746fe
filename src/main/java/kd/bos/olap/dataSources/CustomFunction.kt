/*
 * A named custom function with a minimum Version that composes text from one or more string
 * arguments.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version

abstract class CustomFunction {
    internal abstract val name: String
    internal abstract val minVersion: Version

    internal abstract fun compose(value: String): String
    internal abstract fun compose(vararg value: String): String
}
