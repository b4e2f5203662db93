/*
 * Checks user-supplied names and resolves dotted owner paths against a Cube. validate and
 * validateMember share validateCommon, which throws on bad length, disallowed characters or a
 * reserved keyword. validateMember also lets '.' through by way of MemberValidator.
 * validateOwnerUniqueName picks a segment count from the metadata type. validateStrFormat then
 * splits the path, checks the count and swaps each segment for the cube's stored name.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.MetadataTypes

object StringValidator {
    private val validRegex = Regex("^[a-zA-Z0-9][a-zA-Z0-9_-]*\$")
    private val memberValidRegex = Regex("^[a-zA-Z0-9](\\.?[a-zA-Z0-9_-])*\$")

    private abstract class CharValidator {
        abstract fun validate(c : Char) : Boolean
    }

    /**
     * Returns true only when validateCommon does not throw, so an invalid name shows up as an
     * exception and never as false.
     */
    public fun validate(str : String) : Boolean {
        this.validateCommon(str, null)
        return true
    }

    /**
     * When other is given, the characters it accepts are allowed at any position, including the
     * first.
     */
    private fun validateCommon(name : String, other : CharValidator?) {
        var strTemp : String? = null
        if (name.length == 0){
            throw Res.getRuntimeException(Res.stringValidatorException_1)
        }
        if (name.length > 50){
            throw Res.getRuntimeException(Res.stringValidatorException_2, name)
        }
        for ( i in 0 until name.length) {
            val c = name[i]
            // A character fails when it is not an ASCII letter or digit, is not '_' or '-' after
            // the first position, and other does not accept it. For example, "a_b" passes, but
            // "_ab" fails at index 0.
            if (('a'.compareTo(c) > 0 || 'z'.compareTo(c) < 0) && ('A'.compareTo(c) > 0 || 'Z'.compareTo(c) < 0) && ('0'.compareTo(c) > 0 || '9'.compareTo(c) < 0) && (c != '_' && c != '-' || i <= 0) && (other == null || !other.validate(c))) {
                if (c == ' '){
                    throw Res.getRuntimeException(Res.stringValidatorException_3, name)
                }
                throw Res.getRuntimeException(Res.stringValidatorException_4, name)
            }
        }
        val length = name.length
        // Only names of 3 to 5 characters can match a keyword. For example, "All" is lowercased to
        // "all" and rejected.
        if (length in 3..5) {
            strTemp = name.toLowerCase()
            if (keywords.contains(strTemp))
            {
                throw Res.getRuntimeException(Res.stringValidatorException_5, strTemp)
            }
        }
    }

    public fun validateMember(str : String) : Boolean {
        this.validateCommon(str, MemberValidator)
        return true
    }

    public fun validateOwnerUniqueName(cube : Cube, str : String, types : MetadataTypes) : List<String> {
        if ((str.isBlank())) {
            throw Res.getRuntimeException(Res.stringValidatorException_1)
        } else {
            // Dimension, AggShieldRule and Measure expect one segment, Member expects two and
            // AggFactor three; any other type throws.
            return when (types) {
                MetadataTypes.Dimension -> cube.validateStrFormat(str, 1)
                MetadataTypes.AggShieldRule -> cube.validateStrFormat(str, 1)
                MetadataTypes.Member -> cube.validateStrFormat(str, 2)
                MetadataTypes.Measure -> cube.validateStrFormat(str, 1)
                MetadataTypes.AggFactor -> cube.validateStrFormat(str, 3)
                else -> throw RuntimeException()
            }
        }
    }
    
    private fun Cube.validateStrFormat(str: String, splitSize: Int): List<String> {
        val atIndex = str.indexOf('@', 0, false)
        val arr: MutableList<String> =
            if (atIndex >= 0) {
                val strings: List<String> = str.substring(0, atIndex).split(".");
                val strArr: MutableList<String> = strings.toMutableList()
                val mStr = str.substring(atIndex + 1);
                strArr.add(mStr);
                strArr
            } else {
                str.split(".").toMutableList();
            }
        var std: String = when (splitSize) {
            1 -> "cubeName"
            2 -> "cubeName.dimensionName"
            3 -> "cubeName.dimensionName.memberName or cubeName.dimensionName@memberName"
            else -> throw RuntimeException()
        }
        var arrSize = arr.size;
        if (arrSize != splitSize){
            throw Res.getRuntimeException(Res.stringValidatorException_6, str, std)
        }
        if (arrSize >= 1) {
            // The match with the cube name ignores case, and the cube's own spelling then replaces
            // the input.
            if (!this.name.equals(arr[0], true) ) {
                throw Res.getRuntimeException(Res.stringValidatorException_7, arr[0])
            } else {
                arr[0] = this.name;
            }
        }
        if (arrSize >= 2) {
            arr[1] = this.dimensions.get(arr[1]).name
        }
        if (arrSize >= 3) {
            // The lookup uses arr[1], which the previous step has already replaced with the
            // dimension's name.
            arr[2] = this.dimensions.get(arr[1]).members.get(arr[2]).name
        }

        return arr
    }

    private val keywords = setOf("all", "none", "other")

    private object MemberValidator : CharValidator() {
        override fun validate(c: Char): Boolean {
            return c == '.'
        }
    }
}
