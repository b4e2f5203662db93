package kd.bos.olapServer.metadata.xObjectStorages

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.metadata.builds.LambdaBuilder
import kd.bos.olapServer.metadata.builds.MeasureBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.builds.PartitionBuilder
import kd.bos.olapServer.metadata.builds.PropertyValueBuilder
import kd.bos.olapServer.metadata.xObjectStorages.xFiles.XFileStorage

/**
 * 系统字段容器
 * @description 用于统一存放基础数据结构中的字段，根据字段的ID进行管理和查找。
 */
object XSystemFieldContainer {
	/**
	 * Keyed by field id. Writes go through the synchronized register, but tryGet reads this map
	 * without the lock.
	 */
	private val _idObjects = HashMap<Int, XField>()

	@Volatile
	private var initState: Int = 0 // 0=uninitialized 1=initializing 2=initialized

	/**
	 * 初始化系统字段，该方法是为了预加载各类基础数据结构的字段信息，便于后续使用。(线程安全)
	 */
	private fun initSystem() {
		synchronized(this) {
			// Other threads block on the lock, so state 1 can only be seen on re-entry by the same
			// thread. That re-entry fails here instead of returning a half-filled table.
			require(initState != 1)
			if (initState == 2)
				return

			initState = 1
			// Each read below is kept only to force that class to load. The values are discarded.
			CubeBuilder.NAME_FIELD
			DimensionBuilder.NAME_FIELD
			MeasureBuilder.NAME_FIELD
			MemberBuilder.NAME_FIELD
			LambdaBuilder.TYPE_FIELD
			PartitionBuilder.TYPE_FIELD
			DimensionPartitionBuilder.DIMENSIONS_FIELD
			AggShieldRuleBuilder.NAME_FIELD
			AggShieldRuleBlackListBuilder.ITEMS_FIELD
			AggLambdaBuilder.FACTORS_FIELD
			AggFactorMetadataItemBuilder.NAME_FIELD
			PropertyValueBuilder.NAME_FIELD
			AggShieldRuleDataPartitionBuilder.PAST_PERIODS_FIELD
			XFileStorage.XMeta_XRootObjects_Field

			initState = 2
		}
	}

	/**
	 * 尝试获取系统字段
	 * @param id 字段ID
	 */
	fun tryGet(id: Int): XField? {
		// This check reads the volatile state without locking. Once it is 2, later calls skip
		// initSystem entirely.
		if (initState != 2)
			initSystem()

		return _idObjects[id]
	}

	/**
	 * 注册字段
	 * @param field 字段
	 * @return 注册成功，返回注册后的字段
	 */
	@Synchronized
	fun register(field: XField): XField {
		val id = field.id
		// Ids must be non-negative and unique. Registering a used id again throws instead of
		// replacing the field.
		require(id >= 0)

		if (this._idObjects.containsKey(id)) {
			throw NotSupportedException("replace id $id")
		}

		this._idObjects[id] = field
		return field
	}

	/**
	 * 注册字段
	 * @param name 字段的名称
	 * @param id 字段的ID
	 * @param type 字段的类型
	 * @param allowNull 字段是否允许为空
	 * @param defaultValue 字段的默认值
	 * @return 注册成功，返回注册后的字段
	 */
	fun register(name: String, id: Int, type: XFieldType, allowNull: Boolean, defaultValue: Any?): XField {
		return register(XField(name, id, type, allowNull, defaultValue))
	}

	/**
	 * 注册Int类型的字段
	 * @param name 字段的名称
	 * @param id 字段的ID
	 * @return 注册成功，返回注册后的字段
	 */
	fun registerIntField(name: String, id: Int): XField {
		return register(XField(name, id, XFieldType.Int32, false, 0))
	}

	/**
	 * 注册String类型的字段
	 * @param name 需要注册的字段名
	 * @param id 需要注册的字段Id
	 * @return 装载了注册ID到Id以及Name的XFiled的实例
	 * @description String类型的默认值为null
	 */
	fun registerStringField(name: String, id: Int): XField {
		return register(XField(name, id, XFieldType.String, true, null))
	}

	/**
	 * 注册UUID字段
	 * @param name 字段名称
	 * @param id 字段ID
	 * @param defaultValue 字段默认值
	 */
	fun registerUUIDField(name: String, id: Int, defaultValue: UUID): XField {
		return register(XField(name, id, XFieldType.UUID, false, defaultValue))
	}

	/**
	 * 注册非空String类型的字段
	 * @param name 需要注册的字段名
	 * @param id 需要注册的字段Id
	 * @param defaultValue 缺省值
	 * @return 装载了注册ID到Id以及Name的XFiled的实例
	 */
	fun registerNotNullStringField(name: String, id: Int, defaultValue: String = ""): XField {
		return register(XField(name, id, XFieldType.String, false, defaultValue))
	}

	/**
	 * 注册Boolean类型字段
	 * @param name 字段名称
	 * @param id 字段ID
	 */
	fun registerBooleanField(name: String, id: Int): XField {
		return register(XField(name, id, XFieldType.Boolean, false, false))
	}

	/**
	 * 注册XObject类型字段
	 * @param name 字段名
	 * @param id   字段ID
	 * @return 装载了注册Id到Id及Name的XField的实例
	 */
	fun registerXObjectField(name: String, id: Int): XField {
		return register(XField(name, id, XFieldType.XObject, true, null))
	}

	/**
	 * 注册XObjectList类型字段
	 * @param name 字段名
	 * @param id   字段ID
	 * @return 装载了注册Id到Id及Name的XField的实例
	 */
	fun registerXObjectListField(name: String, id: Int): XField {
		return register(XField(name, id, XFieldType.List, false, null))
	}
}
