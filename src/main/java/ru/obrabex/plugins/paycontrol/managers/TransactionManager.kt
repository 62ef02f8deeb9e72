/*
 * Signs or declines a batch of transactions for one PCUser through PCTransactionsManager and
 * reports the outcome on a Capacitor PluginCall. It fetches each requested transaction in turn and
 * settles its binary data. It then submits the storage password if needed and works through
 * transactionList from the head, one SDK call at a time. Every SDK failure goes to onError, and
 * the chain stops there.
 */
package ru.obrabex.plugins.paycontrol.managers

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.InputStream
import ru.obrabex.plugins.paycontrol.models.Action
import ru.obrabex.plugins.paycontrol.models.ErrorPlugin
import ru.obrabex.plugins.paycontrol.models.TransactionInfo
import tech.brisavik.sdk.core.PCConfirmation
import tech.brisavik.sdk.core.PCDeclination
import tech.brisavik.sdk.core.PCTransaction
import tech.brisavik.sdk.core.PCTransactionsManager
import tech.brisavik.sdk.core.PCUser
import tech.brisavik.sdk.core.PCUsersManager
import tech.brisavik.sdk.v5.utils.PCAbstractError
import tech.brisavik.sdk.v5.utils.PCDeclineCallback
import tech.brisavik.sdk.v5.utils.PCError
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback
import tech.brisavik.sdk.v5.utils.PCNetError
import tech.brisavik.sdk.v5.utils.PCSetTransactionBinaryDataCallback
import tech.brisavik.sdk.v5.utils.PCSignCallback
import tech.brisavik.sdk.v5.utils.PCSubmitPasswordCallback

class TransactionManager {
    private var user: PCUser? = null
    /**
     * Holds the transactions that are loaded and waiting for the action. The action removes the
     * head after each success, so after an error the list holds the transactions not yet
     * processed.
     */
    internal var transactionList: MutableList<PCTransaction> = mutableListOf()
    /**
     * If this is null, failures are dropped and this class leaves the call unresolved.
     */
    var onError: ((ErrorPlugin) -> Unit)? = null
    internal var call: PluginCall? = null
    fun signTransactionList(user: PCUser?, neededTransactionList: MutableList<TransactionInfo>, action: Action, storagePassword:String, call: PluginCall) {
        this.call = call
        this.user = user
        transactionList = mutableListOf()
        initTransactionList(neededTransactionList, action, storagePassword)
    }

    // Loads the requested transactions one by one, then runs the action on all of them
    internal fun initTransactionList(neededTransactionList: MutableList<TransactionInfo>, action: Action, storagePassword: String) {
        // Base case of the fetch recursion. With nothing left to fetch, the run moves on to the
        // password check and the action; an empty request list goes there at once.
        if (neededTransactionList.isEmpty()) {
            signTransactionList(action, storagePassword)
            return
        }
        // Only the head is fetched, and the next fetch starts from its success path, so the
        // requests run strictly one after another.
        PCTransactionsManager.getTransaction(user, neededTransactionList[0].transactionId, object :
            PCGetTransactionCallback {
            override fun success(pcTransaction: PCTransaction) {
                // The head is taken off before its binary data is checked, which may complete at once.
                val info = neededTransactionList.removeAt(0)
                // A transaction joins transactionList only after its binary data is settled. For
                // example, three ids cause three fetches in order, and the list ends up with three
                // entries.
                verifyBinaryData(pcTransaction, info.getFileInputStream()) {
                    transactionList.add(pcTransaction)
                    initTransactionList(neededTransactionList, action, storagePassword)
                }
            }

            override fun error(pcNetError: PCNetError) {
                onError?.invoke(ErrorPlugin(pcNetError.message, pcNetError.serverCode, call!!))
            }
        })
    }


    /**
     * Without binary data it completes at once. With a file stream it uploads the file; otherwise
     * it downloads the data. The early returns keep the upload and the download from both running.
     */
    private fun verifyBinaryData(pcTransaction: PCTransaction, fileInputStream: InputStream?, onCompletion: () -> Unit) {
        if (!pcTransaction.hasBinaryData()) {
            return onCompletion()
        }

        if (fileInputStream != null) {
            return PCTransactionsManager.setTransactionBinaryData(pcTransaction, fileInputStream, object : PCSetTransactionBinaryDataCallback {
                override fun success() {
                    onCompletion()
                }

                override fun error(pcError: PCError?) {
                    onError?.invoke(ErrorPlugin(pcError?.message ?: "setTransactionBinary error", -1, call!!))
                }

            })
        }

        return PCTransactionsManager.getTransactionBinaryData(user, pcTransaction, object : PCGetTransactionBinaryDataCallback {
            override fun success(pcTransaction: PCTransaction) {
                onCompletion()
            }

            override fun error(pcError: PCError?, pcNetError: PCNetError?) {
                // The message falls back from the SDK error, to the network error, to fixed text.
                // The code is the server code, or -1 if there is none.
                onError?.invoke(ErrorPlugin(pcError?.message ?: pcNetError?.message ?: "getTransactionBinary error", pcNetError?.serverCode ?: -1, call!!))
            }
        })
    }

    private fun signTransactionList(action: Action, storagePassword: String) {
        val user = user!!
        // The storage password is submitted only when the user is not ready to sign; either branch
        // then starts the action exactly once.
        if (!user.isReadyToSign) {
            PCUsersManager.submitPassword(user, storagePassword, object : PCSubmitPasswordCallback {
                override fun success() {
                    startAction(action)
                }

                override fun error(error: PCAbstractError) {
                    onError?.invoke(ErrorPlugin(error.message, -1, call!!))
                }
            })
            return
        }
        startAction(action)
    }

    private fun startAction(action: Action) {
        when (action) {
            Action.Confirm -> confirmTransaction()
            Action.Decline -> declineTransaction()
        }
    }

    private fun confirmTransaction() {

        // An empty list means every loaded transaction was signed, or none were requested. The
        // call is then resolved once, with isEnd true.
        if (transactionList.isEmpty()) {
            call?.resolve(JSObject()
                .put("transaction", "all")
                .put("action", "sign")
                .put("isEnd", true)
            )
            return
        }

        PCTransactionsManager.sign(user, transactionList[0], object : PCSignCallback {
            override fun success() {
                // The head is removed only after it is signed, so a failed transaction stays in
                // the list. For example, two transactions lead to two sign calls and then the
                // empty-list branch.
                transactionList.removeAt(0)
                confirmTransaction()
            }

            override fun error(pcError: PCError?, pcNetError: PCNetError?, pcConfirmation: PCConfirmation?) {
                onError?.invoke(ErrorPlugin(pcError?.message ?: pcNetError?.message ?: "sign error", pcNetError?.serverCode ?: -1, call!!))
            }
        })
    }

    private fun declineTransaction() {
        if (transactionList.isEmpty()) {
            call?.resolve(JSObject()
                .put("transaction", "all")
                .put("action", "decline")
                .put("isEnd", true)
            )
            return
        }

        // Follows the same head-first chain as confirmTransaction, but uses decline.
        PCTransactionsManager.decline(user, transactionList[0], object : PCDeclineCallback {
            override fun success() {
                transactionList.removeAt(0)
                declineTransaction()
            }

            override fun error(pcError: PCError?, pcNetError: PCNetError?, pcDeclination: PCDeclination?) {
                onError?.invoke(ErrorPlugin(pcError?.message ?: pcNetError?.message ?: "sign error", pcNetError?.serverCode ?: -1, call!!))
            }
        })
    }
}
