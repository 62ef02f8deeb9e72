/*
 * Imports, activates, registers and stores a key user through the SDK's PCUsersManager, and lists,
 * finds or deletes stored users. Both public registerUser overloads fill the shared user and
 * userRegistrationModel fields, then reach the private registerUser. The JSON path first runs
 * importUserFromJson. Asynchronous outcomes go back through the PluginCall, while the storage
 * methods return an OperationResult directly.
 */
package ru.obrabex.plugins.paycontrol.managers

import android.util.Log
import com.getcapacitor.PluginCall
import ru.obrabex.plugins.paycontrol.common.operationresult.OperationResult
import ru.obrabex.plugins.paycontrol.models.UserRegistrationDto
import tech.brisavik.sdk.core.PCUser
import tech.brisavik.sdk.core.PCUsersManager
import tech.brisavik.sdk.v5.utils.PCAbstractError
import tech.brisavik.sdk.v5.utils.PCActivateCallback
import tech.brisavik.sdk.v5.utils.PCError
import tech.brisavik.sdk.v5.utils.PCNetCallback
import tech.brisavik.sdk.v5.utils.PCNetError
import tech.brisavik.sdk.v5.utils.PCStoreCallback

class UserManager {
    /**
     * Set by importUserFromJson or by the PCUser overload, then read with !! by the private
     * registerUser, so it must be non-null before that call.
     */
    var user: PCUser? = null
    private var userRegistrationModel: UserRegistrationDto? = null

    fun registerUser(userRegistrationModel: UserRegistrationDto, call: PluginCall) {
        // Must be set before importUserFromJson, which reads userKeyJson from this field with !!.
        this.userRegistrationModel = userRegistrationModel

        // Registration runs once the key is activated (at once if it already is); a key that can't
        // be imported or activated rejects the call with the SDK's error message.
        importUserFromJson(call) {
            userRegistrationModel.run {
                // Both values are force-unwrapped, so the DTO must carry them.
                registerUser(toStoreFriendlyKeyName!!, storeKeyPassword!!, call)
            }
        }
    }

    fun registerUser(userKYC: PCUser, keyName: String, storePassword: String, call: PluginCall) {
        user = userKYC
        // This path takes the key name and password as arguments, so it needs nothing from the
        // model.
        userRegistrationModel = UserRegistrationDto()

        registerUser(keyName, storePassword, call)
    }

    private fun registerUser(keyName: String, storePassword: String, call: PluginCall) {
        // The key is stored only inside the success callback, so a failed registration leaves
        // nothing stored.
        PCUsersManager.register(user!!, null, object : PCNetCallback {
            override fun success() {
                PCUsersManager.store(user!!, keyName, storePassword, object : PCStoreCallback {

                    override fun success() {
                        OperationResult.success<PCUser>().sendCallback(call)
                    }

                    override fun error(pcError: PCAbstractError) {
                        OperationResult.error("Register user error", "pcNetError").sendCallback(call)
                    }
                })
            }

            override fun error(pcNetError: PCNetError?) {
                OperationResult.error("Register user error", pcNetError).sendCallback(call)
            }
        })
    }

    fun getUserFromStorage(pcUserId: String): OperationResult<PCUser> {
        // Takes the first stored user whose userId matches. An unknown id gives an error result.
        val user: PCUser? = PCUsersManager.listStorage().firstOrNull {
            pcUserId == it.userId
        }

        if (user == null) {
            return OperationResult.error("User with PCUserId $pcUserId not have installed keys in device storage")
        }

        return OperationResult.success(user)
    }

    fun getUsersFromStorage(): List<PCUser> {
        return PCUsersManager.listStorage()
    }

    fun deleteUser(pcUser: PCUser): OperationResult<PCUser> {
        // A false result from delete maps to an error naming the user id.
        return if(!PCUsersManager.delete(pcUser)) {
            OperationResult.error("Delete user ${pcUser.userId}error")
        }  else {
            OperationResult.success()
        }
    }

    private fun importUserFromJson(call: PluginCall, onCompletion: () -> Unit) {
        // Overwrites the shared user. A null import ends in the not-found error below.
        user = PCUsersManager.importUser(userRegistrationModel!!.userKeyJson)
        if (user != null) {
            if (!user!!.isActivated) {
                // onCompletion runs only on a successful activation, so a failed activation never
                // reaches registration.
                PCUsersManager.activate(user!!,
                    userRegistrationModel?.keyPassword!!,
                    object : PCActivateCallback {
                        override fun success() {
                            Log.d("ACTIVATE USER", "success")
                            onCompletion()
                        }

                        override fun error(pcError: PCAbstractError) {
                            Log.d("ACTIVATE USER", pcError.message)
                            OperationResult.error(pcError.message, pcError).sendCallback(call)
                        }
                    })
            } else {
                onCompletion()
            }
        } else {
            val pcError = PCError(PCError.PC_ERROR_PCUSER_NOT_FOUND)
            OperationResult.error(pcError.message, pcError).sendCallback(call)
        }
    }
}
