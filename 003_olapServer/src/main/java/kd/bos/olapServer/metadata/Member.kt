/*
 * Base type for dimension members, each identified by a UUID. Equality and hashing go only by that
 * UUID, and the hash is computed once in init. A null member, decided in init, gets hash 0, and
 * its name is validated only when it is not "null" in any letter case. Subclasses supply the
 * shield rule masker and the nullable original and expanded expressions, which original and
 * expandedExpression turn into not-supported exceptions when absent.
 */
package kd.bos.olapServer.metadata

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * 成员基类
 *
 * @property xId 编号
 * @property Name 名称
 * @property aliases 别名集合
 * @property Position 位置
 * @property ID 标识
 * @property dimension 维度
 * @property storageType 成员存储类型
 */
abstract class Member(
    xId: Int,
    override val name: String, override
    val aliases: Collection<String>,
    internal val position: Int,
    val ID: UUID, val dimension: Dimension,
    val storageType: MemberStorageTypes
) : AbstractMetadata(xId), IMetadataItem, IAliasedItem {
    private val cachedHashcode: Int
    val isNull: Boolean
    val Caption: String
        get() {
            throw RuntimeException()
        }
    val Description: String
        get() {
            throw RuntimeException()
        }

    abstract val aggShieldRuleMasker: IAggShieldRuleMasker?
    abstract fun tryGetOriginal(): MultiDimensionAggUnit?
    val original: MultiDimensionAggUnit
        get() = this.tryGetOriginal() ?: throw NotSupportedException("Only support AggLambda")

    abstract fun tryGetExpandedExpression(): MultiDimensionAggUnit?
    val expandedExpression: MultiDimensionAggUnit
        get() = this.tryGetExpandedExpression()
            ?: throw Res.getNotSupportedException(Res.ExpressionMetadataContainerException_2, name)

    init {
        // UUID由两部分构成，leastSignificantBits 和 mostSignificantBits都是64位，两者都为0时为空成员
        this.isNull = this.ID.leastSignificantBits == 0L && this.ID.mostSignificantBits == 0L
        if (this.isNull) {
            if (!Null.equals(this.name, ignoreCase = true)) {
                // 名称不是null时验证成员名称
                StringValidator.validateMember(this.name)
            }
            this.cachedHashcode = 0
        } else {
            StringValidator.validateMember(this.name)
            this.cachedHashcode = getHashCode(this.ID)
        }
    }

    override fun hashCode(): Int {
        return this.cachedHashcode
    }

    /**
     * This matches hashCode: members with equal IDs also have equal cached hashes.
     */
    override fun equals(other: Any?): Boolean {
        // 比较id是否相等
        return this === other || other is Member && other.ID == this.ID
    }

    override fun toString(): String {
        return "Member[$position]:$name"
    }

    companion object {
        /**
         * 空成员的名称
         */
        val Null: String = "null"
        val Null_ID: UUID = UUID(0L, 0L)
        private fun getHashCode(v: UUID): Int {
            // The two 64-bit halves are folded with xor, and then the upper and lower 32 bits are
            // folded. For example, halves 0x1 and 0x2 xor to 0x3; its upper 32 bits are 0 and its
            // lower bits are 3, so the hash is 3.
            val hilo = v.mostSignificantBits xor v.leastSignificantBits
            return (hilo shr 0x20).toInt() xor hilo.toInt()
        }
    }
}
