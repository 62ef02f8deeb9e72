/*
 * Wraps the outcome of an operation. A success may carry data; a failure carries an ErrorModel and
 * may also carry data. Instances are built only through the companion factories. sendCallback
 * turns the result into JSON with Helpers.toJson, then rejects the Capacitor PluginCall through
 * errorCallback on failure or resolves it with a JSObject on success.
 */
package ru.obrabex.plugins.paycontrol.common.operationresult

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class OperationResult<T> {
    var data: T? = null
    var error: ErrorModel? = null
    var isSuccess: Boolean? = null

   private constructor(data: T?, error: ErrorModel?) {
        isSuccess = false
        this.error = error
        this.data = data
    }

    /**
     * The success constructor leaves error null.
     */
    private constructor (data: T?) {
        isSuccess = true
        this.data = data
    }

    companion object {
        fun <TData> success(): OperationResult<TData> = OperationResult<TData>(null)
        fun <TData> success(data: TData):OperationResult<TData> = OperationResult<TData>(data)
        fun <TData> error(errorText: String): OperationResult<TData> = OperationResult<TData>(null, ErrorModel(errorText))
        fun <TData> error(errorText: String, data: TData): OperationResult<TData> = OperationResult<TData>(data, ErrorModel(errorText))
        fun <TData> error(errorText: String, data: TData, errorCode:Int): OperationResult<TData> = OperationResult<TData>(data, ErrorModel(errorText, errorCode, null))
        fun <TData> error(errorText: String, data: TData, errorCode:Int, exception:String): OperationResult<TData> = OperationResult<TData>(data, ErrorModel(errorText, errorCode, exception))
        fun <TData> error (errorModel: ErrorModel): OperationResult<TData> = OperationResult<TData>(null, errorModel)
    }

    fun sendCallback(call: PluginCall): Boolean = sendCallback(call, false)

    private fun sendCallback(call: PluginCall, onlyData: Boolean): Boolean {

        // The public overload always passes onlyData false, so the whole object, including
        // isSuccess and error, is serialized. The other branches would send only data or only the
        // error.
        val resultJson = if (!onlyData) Helpers.toJson(this) else if (isSuccess == true) Helpers.toJson(this.data) else Helpers.toJson(this.error)
        // Neither constructor leaves isSuccess null, so exactly one of the two branches runs.
        if (isSuccess == false) {
            Log.e("serialized", resultJson)
            call.errorCallback(resultJson)
            return false
        }
        Log.i("serialized", resultJson)
        call.resolve(JSObject(resultJson))
        return true
    }
}
