/*
 * Describes a typed XObject field: name, numeric id, type, nullability and default. convertFrom
 * coerces raw stored values such as ints, longs and strings into the field's type. checkValue
 * instead rejects values whose runtime type does not match, without converting them. A field
 * created with a negative id can later receive its real id through __resetId, and ids up to
 * MaxSystemFieldId count as system fields.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res

open class XField(
    val name: String,
    id: Int,
    val type: XFieldType,
    val allowNull: Boolean,
    val defaultValue: Any?) {
    private var _id: Int = id

    init {
        // A nullable field must have no default value; a non-nullable field may have any default.
        if (allowNull) {
            require(defaultValue === null)
        }
    }

    companion object {
        //系统属性字段编号的上限
        const val MaxSystemFieldId = 10000

        /**
         * Only a field still holding a negative id can be renumbered, and only to a non-negative
         * id.
         */
        fun __resetId(field: XField, newId: Int) {
            require(field.id < 0)
            require(newId >= 0)
            field._id = newId
        }

        /**
         * Long values are narrowed, so values outside the Int range wrap; strings must parse as
         * decimal integers or throw NumberFormatException.
         */
        fun toInt(value: Any): Int =
                when (value) {
                    is Int -> value
                    is Long -> value.toInt()
                    is String -> value.toInt()
                    else -> throw Res.getRuntimeException(Res.XObjectException_1, value)
                }

        /**
         * Only 1, true or "1" give true; any other Int or String, for example 2 or "true", gives
         * false.
         */
        private fun toBoolean(value: Any): Boolean =
                when (value) {
                    is Int -> value == 1
                    is Boolean -> value
                    is String -> value == "1"
                    else -> throw NotSupportedException()
                }


        private fun toStringX(value: Any): String =
                when (value) {
                    is String -> value
                    else -> throw NotSupportedException()
                }

        private fun toUUID(value: Any): UUID =
                when (value) {
                    is UUID -> value
                    is String -> UUID.fromString(value)
                    else -> throw NotSupportedException()
                }
    }

    val id: Int
        get() = _id

    /**
     * XObject and List fields have no conversion and throw.
     */
    open fun convertFrom(value: Any): Any =
            when (type) {
                XFieldType.Int32 -> toInt(value)
                XFieldType.Boolean -> toBoolean(value)
                XFieldType.String -> toStringX(value)
                XFieldType.UUID -> toUUID(value)
                else -> throw NotSupportedException()
            }

    /**
     * Null passes only for nullable fields; List fields reject every non-null value.
     */
    open fun checkValue(xObj: XObject, value: Any?) {
        when {
            value === null -> if (!this.allowNull) throw NotSupportedException("${this.name} can't set null.")
            else -> when (type) {
                XFieldType.Boolean -> if (value !is Boolean) throw NotSupportedException("${this.name} need set bool.")
                XFieldType.Int32 -> if (value !is Int) throw NotSupportedException("${this.name} need set int.")
                XFieldType.UUID -> if (value !is UUID) throw NotSupportedException("${this.name} need set UUID.")
                XFieldType.String -> if (value !is String) throw NotSupportedException("${this.name} need set string.")
                XFieldType.List -> throw NotSupportedException("${this.name} is readonly.")
                XFieldType.XObject -> if (value !is XObject) throw NotSupportedException("${this.name} need set XObject.")
                else -> throw NotSupportedException()
            }
        }
    }

    fun isSystem(): Boolean {
        // Also true for negative, not yet assigned ids and for MaxSystemFieldId itself.
        return _id <= MaxSystemFieldId
    }

    override fun toString(): String = "$name[$type]:$id"
}
