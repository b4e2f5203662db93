/*
 * Registers the functions Fel expressions can call. value and its alias v read a cell from the
 * computing scope. decimal, abs, isEmpty and round forward to ScriptBuiltin. +, -, * and / are
 * registered as OperateUtils arithmetic. Every function goes through the local CommonFunction,
 * which evaluates the argument nodes and then calls the two-argument call with the context. value
 * and v need a context that holds an IComputingScope under ScriptBuiltin.builtin, as
 * FelObjectBinding does; otherwise their cast fails.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.tools.Res
import com.greenpineyu.fel.FelEngine
import com.greenpineyu.fel.context.FelContext
import com.greenpineyu.fel.function.CommonFunction as FelCommonFunction
import com.greenpineyu.fel.parser.FelNode
import kd.bos.olapServer.common.NotSupportedException
import kd.olap.fel.common.OperateUtils

/**
 * @Description : Fel的公共函数入口
 */
object FelScriptBuiltin {

    /**
     * Fel's CommonFunction hands a function only its evaluated arguments. These functions also
     * read the context, so the arguments are evaluated here and passed on together with it.
     */
    private abstract class CommonFunction : FelCommonFunction() {
        abstract fun call(arguments: Array<Any?>, context: FelContext): Any?

        override fun call(node: FelNode, context: FelContext): Any? = call(evalArgs(node, context), context)

        /**
         * Blocks the context-free path: every function here is reached through the node overload
         * above, so calling this one throws NotSupportedException.
         */
        override fun call(arguments: Array<Any?>): Any? = throw NotSupportedException()
    }

    //region Fel function implement
    private val valueFun : CommonFunction = object : CommonFunction(){
        override fun getName(): String {
            return "value"
        }

        // The argument count and type are checked in valueFel, which v shares.
        override fun call(arguments: Array<Any?>, context: FelContext): Any? {
            val scope = context.get(ScriptBuiltin.builtin) as IComputingScope
            return scope.valueFel(arguments)
        }

    }

    private val vFun: CommonFunction = object : CommonFunction(){
        override fun getName(): String {
            return "v"
        }

        // Same lookup as value; v is only a shorter name for it.
        override fun call(arguments: Array<Any?>, context: FelContext): Any? {
            val scope = context.get(ScriptBuiltin.builtin) as IComputingScope
            return scope.valueFel(arguments)
        }

    }

    private val decimalFun: CommonFunction = object : CommonFunction(){
        override fun getName(): String {
            return "decimal"
        }

        // Only the argument count is checked here; how the value is converted is left entirely to
        // ScriptBuiltin.decimal.
        override fun call(args: Array<Any?>, felContext: FelContext): Any {
            if (args.size != 1)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "decimal(value: object): object")
            val arg0 = args[0]
            return ScriptBuiltin.decimal(arg0)
        }
    }
    private val absFun: CommonFunction = object : CommonFunction(){
        override fun getName(): String {
            return "abs"
        }

        override fun call(args: Array<Any?>, felContext: FelContext): Any? {
            if (args.size != 1)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "abs(value: object): object")
            val arg0 = args[0]
            return ScriptBuiltin.abs(arg0)
        }
    }
    private val isEmptyFun : CommonFunction = object : CommonFunction(){
        override fun getName(): String = "isEmpty"

        override fun call(args: Array<Any?>, felContext: FelContext) : Any {
            if(args.size != 1)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "isEmpty(value : object) : bool")
            return ScriptBuiltin.isEmpty(args[0])
        }

    }

    private val roundFun : CommonFunction = object : CommonFunction(){
        override fun getName(): String = "round"
        override fun call(args: Array<Any?>, felContext: FelContext) : Any? {
            if(args.size != 2)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "round(value : object, digits : int) : object")
            val value = args[0]
            // Any Number is accepted and truncated, so round(x, 2.9) rounds to 2 digits. A string
            // or null as the second argument raises the int-expected error for argument 2.
            val digits = when(val digitsTemp = args[1]){
                is Int -> digitsTemp
                is Number -> digitsTemp.toInt()
                else -> throw Res.getRuntimeException(Res.ScriptBuiltException_3, "round", 2, "int")
            }
            return ScriptBuiltin.round(value, digits)
        }
    }


    /**
     * Checks run in this order: a missing or null first argument raises the null error, then more
     * than one argument raises the arity error, then a non-string raises the type error. So
     * value(null, 1) reports null, not arity. The string is then passed unchanged to the scope's
     * getValue.
     */
    private fun IComputingScope.valueFel(arguments: Array<Any?>) : Any? {
        if(arguments.isEmpty() || arguments[0] == null)
            throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "value(v : object) : object")
        if(arguments.size > 1)
            throw Res.getRuntimeException(Res.ScriptBuiltException_2, "value")
        if(arguments[0] !is String)
            throw Res.getRuntimeException(Res.ScriptBuiltException_3, "value", 1, "string")
        val o = arguments[0] as String
        return this.getValue(o)
    }
    /**
     * Fel's own arithmetic works in double, which a measure cannot hold. These operators keep
     * measure values exact through OperateUtils; "-" with one operand negates it.
     */
    private fun operatorFun(operatorName: String, operate: (Any?, Any?) -> Any?): CommonFunction = object : CommonFunction() {
        override fun getName(): String = operatorName

        override fun call(arguments: Array<Any?>, context: FelContext): Any? {
            // A single operand is treated as unary: -x becomes negate(x), and every other operator
            // with one argument goes through OperateUtils.plus.
            if (arguments.size == 1)
                return if (operatorName == "-") OperateUtils.negate(arguments[0]) else OperateUtils.plus(arguments[0])
            // Several operands fold from the left, so a - b - c computes sub(sub(a, b), c) and a /
            // b / c computes div(div(a, b), c).
            var result = arguments[0]
            for (i in 1 until arguments.size)
                result = operate(result, arguments[i])
            return result
        }
    }
    //endregion

    fun registerFunctions(engine: FelEngine) {
        // Operator functions are registered under their symbols and the rest under their getName()
        // values, which are the names scripts use; value and v are two separate registrations of
        // the same lookup.
        engine.addFun(operatorFun("+", OperateUtils::add))
        engine.addFun(operatorFun("-", OperateUtils::sub))
        engine.addFun(operatorFun("*", OperateUtils::mul))
        engine.addFun(operatorFun("/", OperateUtils::div))
        engine.addFun(valueFun)
        engine.addFun(vFun)
        engine.addFun(decimalFun)
        engine.addFun(absFun)
        engine.addFun(isEmptyFun)
        engine.addFun(roundFun)
    }
}
