/*
 * Answers a query that contains dynamically calculated members by running a rewritten query over
 * the underlying cube. Stored rows pass straight through, while computed rows are folded into a
 * temporary cube owned by each reader. When a reader runs out of base data, it submits its temp
 * cube to a shared MergeTask and lowers the reader count. The last reader to finish fetches the
 * merged result and signals the others, which wait on a condition, so every reader then iterates
 * the merged result. Once any reader finishes or closes, `_nothingJob` turns later readers into
 * empty ones, so all readers must be created before any of them finishes.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.io.Closeable
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.FlatMapIterator
import kd.bos.olapServer.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.batchTasks.filter
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.olap.fel.common.OperateUtils

/**
 * 动态成员的查询会话
 * 先按 expandedFilterUnit.expandedFilter 从原始Cube中查询基础数据，
 * 存储的行直接返回，动态计算的行按运算符累加到临时Cube中，
 * 所有读取器读完后由 MergeTask 合并各临时Cube，再返回合并结果。
 */
class DynamicCalcSession(val cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool, private val query: Query, private val expandedFilterUnit: ExpandedDimensionFilter, isParallel: Boolean, isSimpleFilter: Boolean):IQuerySession,Closeable {
    /**
     * Session over the rewritten query (every cube dimension, the first measure, the expanded
     * filter); each reader opens its own reader on it.
     */
    private val _realQuerySession:IQuerySession
    private val _mapper: DynamicCalcAggMapper
    private val _computingWorkspace: DynamicCalcWorkspace
	/**
	 * Combines the temp cubes submitted by readers, summing values that share a key through
	 * AggAddOrUpdateStrategy2.
	 */
	private val _mergeTask:MergeTask<IDimensionKeys,Any?> = MergeTask(AggAddOrUpdateStrategy2())
	/**
	 * Set only by the last reader in removeReader when not in error mode; if it stays null,
	 * readers receive EmptyDynamicCalcReader.
	 */
	@Volatile private var _mergeResult: Iterator<Map.Entry<IDimensionKeys, Any?>>? = null
	/**
	 * Readers registered but not yet finished or closed; changed only inside synchronized(this).
	 */
	@Volatile private var _readerCount:Int = 0
	@Volatile private var _nothingJob:Boolean = false
	@Volatile private var _mergeResultFinished:Boolean = false
	private val _statesLock: ReentrantLock= ReentrantLock()
    private val _finished: Condition = _statesLock.newCondition()
	
	/**
	 * Builds the expanded filter from the query's own filter, takes buffers from the workspace
	 * temp pool and passes isSimpleFilter as false.
	 */
	constructor(cubeWorkspace: CubeWorkspace, olapWorkspace: OlapWorkspace, query: Query, isParallel: Boolean):this(cubeWorkspace,olapWorkspace.tempPool,query,ExpandedDimensionFilter(cubeWorkspace.metadata,query.filter,query.includeDynamicMemberWhenNullFilter),isParallel,false)
	
	init {
		val expandedFilterUnit = this.expandedFilterUnit
		val  cube = cubeWorkspace.metadata
		val query = this.query
		
	    // Throws IllegalArgumentException when filter expansion found no dynamic member, since
	    // this session only handles that case.
	    require(expandedFilterUnit.containDynamicCalc)
	    
	    val  newQuery = Query().apply {
			dimensions.addAll(cube.dimensions)
			// Only the query's first measure is read; the filter is the expanded one, so base members of
			// dynamic members are also fetched.
			measures.add(query.measures[0])
			filter  = expandedFilterUnit.expandedFilter
		}
		this._realQuerySession  = cubeWorkspace.createQuerySession(newQuery, isParallel)
	    
	    /*
	     * 
	     * 生成掩码
	     */
	    val storedFilterBuilder  = AggShieldRuleFilterBuilder(cube)
	    // Produces the stored filter and shield masker that the mapper uses to decide each row's
	    // targets.
	    storedFilterBuilder.scanForDynamicCalc(expandedFilterUnit.dynamicCalcUnit, newQuery.filter)
	    
	    // A null query filter is replaced by AlwaysTrueDimensionKeysFilter.
	    this._mapper = DynamicCalcAggMapper(expandedFilterUnit.dynamicCalcUnit,cube,storedFilterBuilder.storedFilter,(query.filter as IDimensionKeysFilter?)?:AlwaysTrueDimensionKeysFilter,storedFilterBuilder.aggShieldRuleMasker,isSimpleFilter)
	    this._computingWorkspace = DynamicCalcWorkspace(cube, resourcePool)
	}



	/**
	 * The unlocked check is a fast path; the check is repeated after incrementing under the lock
	 * because another reader may have finished in between. In that case reader.close() runs in
	 * state 0 and calls removeReader(true), which takes the increment back.
	 */
	public fun createDynamicCalcReader():IDynamicCalcReader {
		if(_nothingJob)
			return EmptyDynamicCalcReader
			
		val reader = DynamicCalcReader(query)
		synchronized(this,{
			this._readerCount+=1
			if(this._nothingJob){
				reader.close()
				return EmptyDynamicCalcReader
			}
			
		})
		return reader
	}
	
    override fun createReader():IQueryReader {
        return DynamicCalcQueryReader(query,createDynamicCalcReader())
    }

    /**
     * _state is 0 while streaming base rows, 1 while reading the merged result, and 2 when
     * exhausted.
     */
    private inner class DynamicCalcReader(query:Query):IDynamicCalcReader,Closeable{
		private val _computingResourceContainer:DynamicCalcResourceContainer
		private val _queryReader:IQueryReader
		private var _state:Int = 0
		private var _currentItr:IDynamicCalcReader
		init {
			// Each reader gets its own resource container and therefore its own temp cube, so
			// accumulation needs no cross-reader locking.
			this._computingResourceContainer = _computingWorkspace.createComputingResource()
			val list = ArrayList<AutoCloseable>()
			val resources = ManagedResourceList(list)
			try{
				val cube = cubeWorkspace.metadata
				this._queryReader = resources.put(_realQuerySession.createReader())
				
				// Treats every select field except the last as a dimension field, which relies on
				// the rewritten query listing dimensions before its single measure.
				val reader = RowKeyReader(cube, with(this._queryReader.selectFields) {
					Array<IDimensionSelectField>(count - 1) {
						this[it] as IDimensionSelectField
					}
				})
				require(query.measures.count >= 1)
				val mainMeasure = query.measures[0]
                val measureField = this._queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
                
                // Turns each base row into a fresh SimpleRowKey plus the current measure value.
                val rowsItr1 = ReferenceMapIterator2(this._queryReader) { _: IQueryReader ->
                    KeyValueEntry(SimpleRowKey(reader.cube).apply { reader.fill(this.array) }, measureField.current)
                }
                val seqBuilder = _mapper.createMapRowIteratorBuilder()
                // Each base row fans out into the targets the mapper yields for its key, which may
                // be none.
                val targetItr1 = FlatMapIterator(rowsItr1) { it ->
                    seqBuilder.createIterator(it.current.key)
                }
                val tempCube = _computingResourceContainer.getTempCube(mainMeasure, expandedFilterUnit.equalityComparer)
                val strategy = AggAddOrUpdateStrategy2()
                val continueToken = CancellableToken.continueToken
                // 存储的行保留；动态计算的行按运算符累加到临时Cube后丢弃
                val fixedRowItr1 = targetItr1.filter { it ->
                    val currentRow = rowsItr1.current
                    val targetKey = currentRow.key
                    var measureValue = currentRow.value
                    if (!it.target.isStored()) {
                        if (!OperateUtils.isDefaultValue(measureValue)) {
                            measureValue = when (it.target.operator) {
                                AggOperators.PLUS -> OperateUtils.plus(measureValue)
                                AggOperators.SUBTRACT -> OperateUtils.negate(measureValue)
                                else -> throw NotSupportedException("not support ${it.target.operator}")
                            }
                            tempCube.addOrUpdate(targetKey, measureValue, strategy)
                        }
                        continueToken.canContinue()
                        false
                    } else {
                        true
                    }
                }
                this._currentItr = StoredReader(fixedRowItr1, rowsItr1)
			}catch(ex:Exception){
				// Closes whatever was opened before the failure, then rethrows.
				for(res in list)
					res.close()
				throw ex
			}
		}
		
		override val currentDimensionKey: IDimensionKeys
			get() = _currentItr.currentDimensionKey

		override val currentValue: Any?
			get() = _currentItr.currentValue

		/**
		 * After state 0 runs out, this call may block in mergeResultAndWait until every other
		 * reader has submitted its temp cube.
		 */
		override fun next(): Boolean {
			if(_state<2&&_currentItr.next())
				return true;
			
			when(_state){
				0->{  		// 基础数据读完后，等待合并结果
					_queryReader.close()
					_currentItr = mergeResultAndWait(_computingResourceContainer.tempCube)
					_state = 1
					if(_currentItr.next())
						return true;
					else
						_state = 2
				}
				
				1->{
					_state = 2
				}
				2->{
					return false
				}
			}
			return false
		}
	
		/**
		 * Only a state-0 reader still counts toward _readerCount, so only then is it removed in
		 * error mode. Later states were already removed by mergeResultAndWait.
		 */
		override fun close() {
			if(_state==0)
			{
				_queryReader.close()
				removeReader(true)			
			}
		}

		
    }

    /**
     * Readers created from this session are not closed here.
     */
    @Throws(IOException::class)
    override fun close() {
		_realQuerySession.close()
		_computingWorkspace.close()
	}
    
    /**
     * Returns true only for the call that drops the count to 0, and only that call publishes the
     * result and wakes the waiters. For example, with 3 readers the first two calls return false
     * and wait, and the third returns true. In error mode the result is never fetched, so waiters
     * get an empty reader.
     */
    private fun removeReader(errorMode:Boolean):Boolean{
		var mergeResultFinished = this._mergeResultFinished
		// A normal (non-error) removal must happen before the merge has completed.
		require(errorMode||!mergeResultFinished)
		synchronized(this,{
			this._nothingJob = true
			this._readerCount-=1
			require(this._readerCount>=0)
			if(this._readerCount==0)
				mergeResultFinished= true
		})
		val sl = this._statesLock;
		if(mergeResultFinished){
			if(!errorMode)
				this._mergeResult = this._mergeTask.getResult()?.iterator()
			sl.lock()
			try{
				this._mergeResultFinished = true
				this._finished.signalAll()
			}finally{
				sl.unlock()
			}
		}
		return mergeResultFinished
    }
    
	@Throws(InterruptedException::class)
	private fun mergeResultAndWait( result:IMutableDictionary<IDimensionKeys,Any?>?):IDynamicCalcReader{
		// Submitting before removeReader ensures the last reader's getResult already includes
		// every submitted cube.
		this._mergeTask.submit(result)
		val finished = this.removeReader(false)
		if(!finished){
			val sl = this._statesLock;
			sl.lockInterruptibly()
			try{
				while(!this._mergeResultFinished)
					// Waits in 30-minute slices until the flag is set; an interrupt while locking
					// or waiting throws InterruptedException.
					this._finished.await(30,TimeUnit.MINUTES)
			}finally{
				sl.unlock()
			}
		}
		
		val mergeResult = this._mergeResult
		if(mergeResult==null)
			return EmptyDynamicCalcReader
		else	
			return BatchLockedMapReader(cubeWorkspace.metadata, mergeResult)
	}
	
    override val lockTime:Long get() {
        return _realQuerySession.lockTime
    }

	
	/**
	 * On a key collision, adds the new value to the existing one with OperateUtils.add; both the
	 * temp cubes and the merge use it.
	 */
	private class AggAddOrUpdateStrategy2 : IAddOrUpdateStrategy<Any?> {

		override val supportModifiedValue: Boolean get() {
			return true
		}

		override fun modifiedValue(current: Any?, newValue: Any?): Any? {
			return OperateUtils.add(current, newValue)
		}

	}
	
}
