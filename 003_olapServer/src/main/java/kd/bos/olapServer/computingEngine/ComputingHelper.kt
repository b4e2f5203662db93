/*
 * Sorts expression text into Full or Default compute mode with two hand-written character scans,
 * and never parses or evaluates it. The first scan looks for an .add or .subtract call whose
 * argument starts with decimal or is an optionally signed run of digits. The second scan accepts
 * text made only of space-separated digit runs and decimal(...) calls.
 */
package kd.bos.olapServer.computingEngine

class ComputingHelper {
    companion object {

        /**
         * Empty text, or any text that isExistConst rejects, gives ComputeMode.Default.
         */
        fun getComputeMode(expression: String): ComputeMode {
            return if (isExistConst(expression) == "FULL") ComputeMode.Full else ComputeMode.Default
        }

        // Returns "FULL" when the expression adds/subtracts a constant or consists only of constants, otherwise ""
        fun isExistConst(expression: String): String {
            // In the first pass the cursor stops only at '.' and 'v'. For "a.add(5)", the '.' at 1
            // moves start to 2 and add matches, so start becomes 5 at '(' and then 6. The digit
            // moves it to 7, which is ')', so FULL is returned.
            var start = 0
            while (start < expression.length) {
                if (expression[start] == '.') {
                    start++
                    if (start + "add".length < expression.length && expression[start] == 'a' && expression[start + 1] == 'd' && expression[start + 2] == 'd') {
                        start += "add".length
                    } else if (start + "subtract".length < expression.length && expression[start] == 's' && expression[start + 1] == 'u' && expression[start + 2] == 'b' && expression[start + 3] == 't' && expression[start + 4] == 'r' && expression[start + 5] == 'a' && expression[start + 6] == 'c' && expression[start + 7] == 't') {
                        start += "subtract".length
                    } else {
                        // After a '.' that begins neither keyword, scanning resumes on the
                        // character right after the dot.
                        continue
                    }
                    while (start < expression.length && expression[start] == ' ') start++
                    if (expression[start] == '(') {
                        start++
                        if (start + "decimal".length < expression.length && expression[start] == 'd' && expression[start + 1] == 'e' && expression[start + 2] == 'c' && expression[start + 3] == 'i' && expression[start + 4] == 'm' && expression[start + 5] == 'a' && expression[start + 6] == 'l') {
                            return "FULL"
                        }
                        while (start < expression.length && expression[start] == ' ') start++
                        // optional sign of the numeric argument
                        if (expression[start] == '-' || expression[start] == '+') {
                            start++
                        }
                        while (start < expression.length && expression[start] != ')') {
                            if (expression[start] in '0'..'9') {
                                start++
                                continue
                            }
                            // A non-digit ends the argument, and the call counts only if spaces
                            // and then ')' follow. For "a.add(b)" the 'b' fails that test, so
                            // start++ runs and scanning goes on.
                            break
                        }
                        while (start < expression.length && expression[start] == ' ') {
                            start++
                        }
                        if (expression[start] == ')') return "FULL"
                    }
                    start++
                    continue
                } else if (expression[start] == 'v') {
                    // A 'v' not followed by "alue" leaves start unchanged here, and the shared
                    // step below moves past it. On a match, start lands on the final 'e'.
                    if (start + "value".length - 1 < expression.length && expression[start + 1] == 'a' && expression[start + 2] == 'l' && expression[start + 3] == 'u' && expression[start + 4] == 'e') {
                        start += "value".length - 1
                    }
                } else {
                    start++
                    continue
                }
                // skip the argument list of the value call
                start++
                while (start < expression.length && expression[start] == ' ') {
                    start++
                }
                // Text up to the first ')' is skipped, so in "value(a.add(1))" this pass never
                // examines the inner .add(1.
                if (start < expression.length && expression[start] == '(') {
                    while (start < expression.length && expression[start] != ')') {
                        start++
                    }
                    start++
                }
            }
            // In the second pass, each token after its leading spaces must be a decimal(...) call
            // or an optionally signed digit run. Ending right after a token returns FULL: "12 -3"
            // reads 12, skips the space, reads -3 and reaches length 5.
            start = 0
            while (start < expression.length) {
                while (start < expression.length && expression[start] == ' ') {
                    start++
                }
                if (expression[start] == 'd' && start + "ecimal(".length < expression.length && expression[start + 1] == 'e' && expression[start + 2] == 'c' && expression[start + 3] == 'i' && expression[start + 4] == 'm' && expression[start + 5] == 'a' && expression[start + 6] == 'l') {
                    start += "decimal(".length
                    while (start < expression.length && expression[start] == ' ') start++
                    while (start < expression.length && expression[start] != ')') start++
                    start++
                    while (start < expression.length && expression[start] == ' ') start++
                } else {
                    // optional sign of the numeric constant
                    if (expression[start] == '-' || expression[start] == '+') {
                        start++
                    }
                    while (start < expression.length && expression[start] != ' ') {
                        if (expression[start] in '0'..'9') {
                            start++
                            continue
                        }
                        // Any other character inside a numeric token, such as a letter or ')',
                        // rejects the whole expression at once.
                        return ""
                    }
                    while (start < expression.length && expression[start] == ' ') start++
                }
                if (start == expression.length) return "FULL"
            }
            // Reached for empty text, or when a decimal( has no closing ')' and start passes the
            // end.
            return ""
        }


    }

}
