/*
 * Lists the four command kinds: create, alter, drop and repair.
 */
package kd.bos.olap.common

/**
 * Command 分类，create,alter,drop,repair
 *
 */
enum class CommandTypes {
    create, alter, drop, repair
}
