/*
 * Holds an ordered array of member keys as a value usable in hash maps, with positional access and
 * lookup of each entry's number through the metadata builder; equality and hashing depend only on
 * the array contents.
 */
package kd.bos.olap.common

import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.Res

class MembersKey(private val keys: Array<out Any>, private val metadataBuilder: IMetadataBuilder) {
    fun getKey(index: Int): String {
        return this.metadataBuilder.getNumber(this.get(index));
    }

    val size: Int
        get() {
            return this.keys.size
        }

    operator fun get(index: Int): Any {
        if (index < 0)
            // Negative and too-large indexes raise different exceptions, the latter reporting the
            // size and the index.
            throw Res.getRuntimeException(Res.MembersKeyException_1, index)
        if (index >= this.keys.size)
            throw Res.getIndexOutOfBoundsException(Res.MembersKeyException_2, this.keys.size, index)
        return this.keys[index]
    }

    val count: Int
        get() {
            return this.keys.size
        }

    fun clone(): MembersKey {
        // Shallow copy: new array, same elements and builder.
        return MembersKey(this.keys.copyOf(), this.metadataBuilder)
    }

    override fun hashCode(): Int {
        var hash = 0x4E67C6A7;
        for (key in this.keys) {
            // Order-sensitive mix of each element's hash, consistent with the element-wise equals
            // below.
            hash = hash xor (hash shl 5) + key.hashCode() + (hash ushr 2);
        }
        return hash;
    }


    override fun equals(other: Any?): Boolean {
        if (other is MembersKey) {
            val oKeys = other.keys
            if (oKeys.size == this.keys.size) {
                for (i in this.keys.indices) {
                    if (this.keys[i] != oKeys[i])
                        return false
                }
                return true
            }
        }
        return false
    }

    override fun toString(): String {
        return this.keys.joinToString(", ")
    }
}
