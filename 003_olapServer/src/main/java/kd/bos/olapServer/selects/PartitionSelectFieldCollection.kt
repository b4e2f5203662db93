/*
 * Presents the query's selected fields as a fixed list of proxies that can be reached by name or
 * position: dimensions first, then measures, then an optional row index field. Each proxy starts
 * on an empty field. updateProxyField rebinds every proxy to a field built for one partition, so
 * the same collection can be read across partitions in turn.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.tools.Res

class PartitionSelectFieldCollection(query: Query) : ISelectFieldCollection {
	private val _proxyFieldMap = HashMap<String, SelectFieldProxy<*>>()
	private val _proxyFieldList: Array<SelectFieldProxy<*>>

	init {
		// The capacity equals the final size: one slot per dimension and per measure, plus one
		// when the row index is included.
		val totalFieldCount = query.dimensions.count + query.measures.count + if (query.includeRowIndexField) 1 else 0
		val bufList = ArrayList<SelectFieldProxy<*>>(totalFieldCount)
		for (dim in query.dimensions) {
			val realDimField = DimensionSelectFieldProxy(EmptyDimensionSelectField(dim))
			bufList.add(realDimField)
			_proxyFieldMap[dim.name] = realDimField
		}
		for (measure in query.measures) {
			val realMeasureField = MeasureSelectFieldProxy(measure, EmptyMeasureSelectField(measure.name))
			bufList.add(realMeasureField)
			_proxyFieldMap[measure.name] = realMeasureField
		}
		if (query.includeRowIndexField) {
			// The partition position starts at -1 until updateProxyField sets it from a partition.
			val rowIndexSelectField = RowIndexSelectFieldProxy(-1, RowIndexSelectField.emptyRowIndexSelectField)
			bufList.add(rowIndexSelectField)
			_proxyFieldMap[rowIndexSelectField.name] = rowIndexSelectField
		}
		_proxyFieldList = bufList.toTypedArray()
	}

	override fun get(key: String): ISelectField {
		val proxy = _proxyFieldMap[key]
		if (proxy != null) return proxy
		// Unknown names throw instead of returning null; tryGet gives the nullable lookup.
		throw Res.getRuntimeException(Res.MetadataCollectionException_3, key)
	}

	override fun get(index: Int): ISelectField {
		return _proxyFieldList[index]
	}

	override fun tryGet(key: String): ISelectField? {
		return _proxyFieldMap[key]
	}

	override val count: Int get() {
		return _proxyFieldList.size
	}

	override fun iterator(): Iterator<ISelectField> {
		return _proxyFieldList.iterator()
	}

	/**
	 * Must run for a partition before its rows are read; otherwise the proxies still point at
	 * empty fields or at the previous partition's fields.
	 */
	internal fun updateProxyField(subWorkspace: PartitionCubeWorkspace, fieldBuilder: SelectFieldCollectionBuilder, querySession: QuerySession ) {
		val cube = subWorkspace.metadata
		val subDimensionCount = cube.dimensions.count
		for (proxyField in _proxyFieldList) {
			if (proxyField is DimensionSelectFieldProxy) {
				val dim = proxyField.dimension
				// With 3 dimensions in the partition cube, a query dimension at position 3 or
				// above gets a field fixed to the partition's member.
				proxyField.realField = if (dim.isFixedMember(subDimensionCount)) FixedDimensionSelectField(dim, subWorkspace.partitionItem.getFixedMember(dim).position) else fieldBuilder.buildSelectField(dim,querySession)
			} else if (proxyField is MeasureSelectFieldProxy) {
				proxyField.realField = fieldBuilder.buildSelectField(cube.measures.get(proxyField.name))
			} else if (proxyField is RowIndexSelectFieldProxy) {
				proxyField.partitionPosition = subWorkspace.partitionItem.position
				proxyField.realField = fieldBuilder.buildRowIndexSelectField()
			} else {
				throw NotSupportedException()
			}
		}
	}

	// Dimensions not stored in the partition's own cube are fixed to a single member by the partition
	private fun Dimension.isFixedMember(subDimensionCount: Int) =  this.position >= subDimensionCount
}
