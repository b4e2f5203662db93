/*
 * Unchecked exception for unsupported operations, with an optional message.
 */
package kd.bos.olapServer.common

class NotSupportedException : RuntimeException {

    companion object {
        private const val serialVersionUID = 234199996006267687L
    }

    constructor(message: String) :super(message){
    }

    constructor():super(){
    }

}
