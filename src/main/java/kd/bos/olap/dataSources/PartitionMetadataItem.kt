/*
 * A MetadataItem subtype with no members of its own; its no-argument constructor gives an empty
 * name.
 */
package kd.bos.olap.dataSources

class PartitionMetadataItem : MetadataItem {
    constructor() : super("")
    constructor(name: String) : super(name)
}
