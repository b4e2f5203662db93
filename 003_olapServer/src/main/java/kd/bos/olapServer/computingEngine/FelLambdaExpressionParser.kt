/*
 * Turns a Fel lambda expression into a FelExpressionComputingUnit. It parses the text with the
 * shared Fel engine and resolves the left-hand target. Right-hand factors come from the explicit
 * list or, failing that, from a walk of the parse tree. During the walk, variable nodes and
 * v/value calls get an interpreter that reads the factor's value from the binding instead of a Fel
 * variable. The walk also writes _computeMode, which computeMode reads when the unit is
 * constructed at the end of parse.
 */
package kd.bos.olapServer.computingEngine

import java.util.Stack

import kd.bos.olapServer.computingEngine.scriptBindings.FelObjectBinding
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.tools.Res
import com.greenpineyu.fel.common.Null
import com.greenpineyu.fel.context.FelContext
import com.greenpineyu.fel.interpreter.Interpreter
import com.greenpineyu.fel.parser.ConstNode
import com.greenpineyu.fel.parser.FelNode
import com.greenpineyu.fel.parser.FunNode
import com.greenpineyu.fel.parser.VarAstNode

import org.decimal4j.immutable.Decimal6f

internal class FelLambdaExpressionParser(cube: Cube, mainDimension: Dimension?) : LambdaExpressionParser<FelLambdaExpression, FelExpressionComputingUnit>(cube, mainDimension) {
    /**
     * Kept between parse calls. Only getRightMember writes it, and it first resets it to DEFAULT.
     */
    private var _computeMode: String = "DEFAULT"

    val computeMode: ComputeMode
        get() = if (_computeMode == "FULL") ComputeMode.Full else ComputeMode.Default

    override fun parse(item: FelLambdaExpression): FelExpressionComputingUnit {
        val expression = item.expression
        var node: FelNode? = null
        try {
            node = ComputingCommandExecutor.felScriptEngine.parse(expression)
        } catch (ex: Exception) {
            // The engine's own exception is replaced by a resource exception that carries the
            // expression text.
            throw Res.getRuntimeException(Res.expressionParserException_3, expression)
        }
        if (node != null) {
            val target = getOrCreateOverrideData(item.expressLeft)
            val factors: IFactorCollection
            // When right-hand members are listed explicitly, each is registered by alias with its
            // override data, and the tree walk does not run.
            if (item.expressRight.count() > 0) {
                val collection = FactorCollection()
                for (f in item.expressRight) {
                    collection.registerAlias(f, getOrCreateOverrideData(f))
                }
                factors = collection
            } else {
                factors = getRightMember(expression, node)
            }
            checkScopeAndExpress(target, factors, item)
            return FelExpressionComputingUnit(expression, node, target, factors, ComputingCommandExecutor.felScriptEngine, computeMode)
        }
        throw Res.getRuntimeException(Res.expressionParserException_5)
    }

    private fun getRightMember(expression: String?, node: FelNode): FactorCollection {
        val factors = FactorCollection()
        _computeMode = "DEFAULT"
        // A lone constant has no factors. A non-null nonzero constant such as 5 switches to FULL,
        // while 0 stays DEFAULT.
        if (node is ConstNode) {
            if (node.valueType !== Null::class.java && isNeedFullCompute(node)) {
                _computeMode = "FULL"
            }
            return factors
        }
        // Depth-first walk with an explicit stack: each popped function node pushes its children
        // for later visits.
        val nodes = Stack<FelNode>()
        nodes.push(node)
        val dims = cube.dimensions
        while (!nodes.isEmpty()) {
            val fn = nodes.pop()
            if (fn is VarAstNode) {
                // A bare variable must name a member of the main dimension. A missing main
                // dimension or an unknown member name fails the parse.
                val dim = mainDimension
                        ?: throw Res.getRuntimeException(Res.expressionParserException_1, fn.text)
                val member = dim.members.tryGet(fn.text)
                        ?: throw Res.getRuntimeException(Res.expressionParserException_2, dim.name, fn.text)
                val factor = factors.register(OverrideSingleData(dims, dim.position, member.position))
                // Replacing the interpreter makes evaluation read this factor's value through the
                // binding instead of looking the name up in the context.
                fn.interpreter = FactorInterpreter(factor)
            } else if (fn is FunNode) {
                val funName = fn.`fun`.name
                // v and value need exactly one string-constant argument. Because of the continue
                // below, that child is never pushed, so it is not treated as a variable.
                if (funName == "v" || funName == "value") {
                    val exception = Res.getRuntimeException(Res.expressionParserException_4, expression, fn.getText())
                    if (fn.children == null || fn.children.size != 1) {
                        throw exception
                    }
                    val clnode = fn.children.get(0)
                    if (clnode !is ConstNode || clnode.valueType !== String::class.java) {
                        throw exception
                    }
                    val str = clnode.text
                    // strip the surrounding quotes
                    val text = str.substring(1, clnode.text.length - 1)
                    val factor = factors.register(getOrCreateOverrideData(text))
                    fn.interpreter = FactorInterpreter(factor)
                    continue
                }
                val count = fn.children.size
                var constCount = 0
                for (cNode in fn.children) {
                    nodes.push(cNode)
                    if (cNode is ConstNode) {
                        constCount++
                    }
                }
                val nodeName = fn.toString()
                // A constant directly under + or - forces FULL. For a one-argument function, the
                // parent's name is tested instead. So a + 1 becomes FULL, while a * 2 leaves the
                // mode unchanged.
                if (constCount > 0) {
                    val parentName = if (count == 1 && fn.parent != null) fn.parent.toString() else nodeName
                    when (parentName) {
                        "+", "-" -> _computeMode = "FULL"
                        else -> {
                        }
                    }
                }
            }
        }
        return factors
    }

    // 判断计算模式是全量计算还是增量计算(如果只有一个常数，并且这个常数等于0，那么是增量计算)
    private fun isNeedFullCompute(node: ConstNode?): Boolean {
        var need = false
        try {
            // Text that Decimal6f cannot parse is swallowed, so it counts as not needing a full
            // compute.
            val number = Decimal6f.valueOf(node!!.text)
            if (number != Decimal6f.ZERO) {
                need = true
            }
        } catch (e: Exception) {
        }
        return need
    }

    /**
     * Installed on tree nodes by getRightMember. It requires the evaluation context to be a
     * FelObjectBinding and returns the binding's value for its factor.
     */
    private class FactorInterpreter(private val factor: Factor) : Interpreter {
        override fun interpret(context: FelContext?, node: FelNode?): Any? {
            val fbBinding = context as FelObjectBinding
            return fbBinding[factor]
        }

    }

}
