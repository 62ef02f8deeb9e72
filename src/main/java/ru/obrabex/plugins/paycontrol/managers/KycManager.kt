/*
 * Wraps the KYCManager SDK object for a plugin. It turns the SDK's callback interfaces into
 * PCResultCallback or PCResultUploadFilesCallback results built from the plugin's model classes.
 * All methods work on one current session held in pcKYCSession: startSession either reuses a
 * stored session that belongs to the same user or starts a new one, and later calls such as
 * uploads, verifier queries, OCR review and user lookup pass that session to the SDK.
 * getSessionStatus refreshes the held session and, for failed states, reads the status history to
 * attach a reason code with a fixed description. deleteAllRestoredSessions clears the held session
 * and every stored one, so calls that need a session must come after a new startSession.
 */
package ru.obrabex.plugins.paycontrol.managers

import java.io.File
import org.json.JSONException
import org.json.JSONObject
import ru.obrabex.plugins.paycontrol.PCResultCallback
import ru.obrabex.plugins.paycontrol.PCResultUploadFilesCallback
import ru.obrabex.plugins.paycontrol.models.FileUploaded
import ru.obrabex.plugins.paycontrol.models.KycSessionResult
import ru.obrabex.plugins.paycontrol.models.OCRResult
import ru.obrabex.plugins.paycontrol.models.PCUserResult
import ru.obrabex.plugins.paycontrol.models.ReasonModel
import ru.obrabex.plugins.paycontrol.models.RequiredSourcesResult
import ru.obrabex.plugins.paycontrol.models.UploadMediaResult
import ru.obrabex.plugins.paycontrol.models.VerificationResult
import ru.obrabex.plugins.paycontrol.models.VerifiersResult
import tech.brisavik.kyc.KYCError
import tech.brisavik.kyc.KYCManager
import tech.brisavik.kyc.KYCSession
import tech.brisavik.kyc.KYCSessionHistoryItem
import tech.brisavik.sdk.core.PCUser

class KycManager {
    /**
     * The current session. startSession and each successful getSessionStatus set it, and
     * deleteAllRestoredSessions clears it. Methods that dereference it with !! throw
     * NullPointerException when it is null, before any SDK call is made.
     */
    private var pcKYCSession: KYCSession? = null

    fun getSessionStatus(callback: PCResultCallback<KycSessionResult>, retried: Boolean = false) {
        // Finds the held session among those KYCManager still lists, matched by sessionId. The SDK
        // call below gets that listed instance, not the held object.
        val session = KYCManager.listSessions().firstOrNull { session ->
            session.sessionId == pcKYCSession?.sessionId
        }

        // If the held session is null or no longer listed, code -1 is reported and the SDK is not
        // called.
        if (session == null) {
            callback.error("getSessionStatus: weak link error", -1)
            return
        }

        KYCManager.getSessionStatus(session, object : KYCManager.SessionStatusCallback {
            override fun success(kycSession: KYCSession, extendedStatus: KYCSession.ExtendedSessionStatus) {
                pcKYCSession = kycSession
                val resultWithoutReason = KycSessionResult(
                    sessionId = kycSession.sessionId,
                    sessionStatus = extendedStatus.sessionStatus,
                    mediaSource = kycSession.requiredSources,
                    appExtra = extendedStatus.appExtra,
                    verifierName = extendedStatus.verifier,
                    verifierStatus = extendedStatus.verifierStatus,
                    analysesResults = extendedStatus.analysesResults,
                    reason = null
                )

                // Tests the status of the session object just returned and assigned above, not
                // extendedStatus.sessionStatus. Only these three failed states trigger the history
                // lookup.
                if (pcKYCSession?.status == KYCSession.SessionStatus.OCR_FAILED
                    || pcKYCSession?.status == KYCSession.SessionStatus.ANALYSIS_FAILED
                    || pcKYCSession?.status == KYCSession.SessionStatus.VERIFICATION_FAILED) {
                    getSessionHistory(object : PCResultCallback<Array<KYCSessionHistoryItem>> {
                        override fun success(result: Array<KYCSessionHistoryItem>) {
                            // Takes the first failed entry in history order. Example: an entry
                            // with reason 812 followed by an OCR_FAILED entry with reason 0 gives
                            // index 1; its reason is 0, so 812 from index 0 is reported. With no
                            // failed entry the index is -1 and the reason stays null.
                            val existReasonIndex = result.indexOfFirst { historyItem ->
                                (historyItem.status == KYCSession.SessionStatus.OCR_FAILED)
                                        || (historyItem.status == KYCSession.SessionStatus.ANALYSIS_FAILED)
                                        || (historyItem.status == KYCSession.SessionStatus.VERIFICATION_FAILED)
                            }

                            // If the failed item carries no reason, fall back to the preceding history item
                            val reason = if (existReasonIndex < 0) {
                                null
                            } else if (result[existReasonIndex].reason != 0) {
                                result[existReasonIndex].reason.toInt()
                            } else if (existReasonIndex > 0) {
                                result[existReasonIndex - 1].reason.toInt()
                            } else {
                                null
                            }

                            // A ReasonModel is attached even when the reason is null; its
                            // description is then an empty string.
                            callback.success(
                                resultWithoutReason.copy(
                                    reason = ReasonModel(
                                        reason,
                                        getReasonDescription(reason)
                                    )
                                )
                            )
                        }

                        // A failed history request is not passed on as an error; the status result
                        // is sent without a reason.
                        override fun error(message: String?, code: Int) {
                            callback.success(resultWithoutReason)
                        }
                    })
                } else {
                    callback.success(resultWithoutReason)
                }
            }

            override fun error(e: KYCError) {
                // A missing challenge is retried once instead of being reported
                if (!retried && (e.errorCode == 607
                    || (e.errorMessage ?: "").contains("Челендж не найден")
                    || (e.errorMessage ?: "").contains("Challenge not found"))) {
                    // A missing challenge, matched by code 607 or either message text, re-runs the
                    // whole lookup and status request once with the same callback, the session
                    // being read back without its challenge. A second miss is reported below.
                    return getSessionStatus(callback, true)
                }

                // Any other error, or a second challenge miss, clears the SDK's restored sessions
                // but leaves pcKYCSession set. The caller gets e.message and the SDK error code.
                KYCManager.deleteAllRestoredSessions()
                callback.error(e.message, e.errorCode)
            }
        })
    }

    /**
     * Uses the same lookup rule as getSessionStatus: code -1 when the held session is not listed,
     * otherwise the SDK's history array is passed through unchanged. getSessionStatus calls this
     * to find the failure reason.
     */
    fun getSessionHistory(callback: PCResultCallback<Array<KYCSessionHistoryItem>>) {
        val session = KYCManager.listSessions().firstOrNull { session ->
            session.sessionId == pcKYCSession?.sessionId
        }

        if (session == null) {
            callback.error("getSessionHistory: weak link error", -1)
            return
        }

        KYCManager.getStatusHistory(session, object : KYCManager.StatusHistoryCallback {
            override fun success(kycSession: KYCSession, history: Array<KYCSessionHistoryItem>) {
                callback.success(history)
            }

            override fun error(e: KYCError) {
                callback.error(e.message, e.errorCode)
            }
        })
    }

    fun startSession(url: String, systemID: String, userId: String, callback: PCResultCallback<KycSessionResult>) {
        // Any stored session leads to the reuse path. Only the first listed one is examined, and
        // it becomes the held session so that getSessionStatus can find it.
        if (KYCManager.listSessions().isNotEmpty()) {
            pcKYCSession = KYCManager.listSessions().first()

            getSessionStatus(object : PCResultCallback<KycSessionResult> {
                override fun success(session: KycSessionResult) {
                    // A stored session is kept only if its appExtra "id" equals userId (the key
                    // written below when a session is created) and its verifier has not failed.
                    // Otherwise all sessions are deleted and startSession runs again, which
                    // re-reads the session list.
                    if (session.appExtra?.get("id") == userId
                        && session.verifierStatus != KYCSession.VerifierStatus.VERIFICATION_FAILED) {
                        callback.success(session)
                    } else {
                        deleteAllRestoredSessions()
                        startSession(url, systemID, userId, callback)
                    }
                }

                // A status error ends the call; the stored session is neither reused nor replaced.
                override fun error(message: String?, code: Int) {
                    callback.error(message, code)
                }
            })
        } else {
            // appExtra is sent as a JSON string with the single key "id", for example {"id":"42"}
            // for userId "42".
            KYCManager.startSession(
                url,
                systemID,
                JSONObject().also { json -> json.put("id", userId) }.toString(),
                null,
                null,
                object : KYCManager.SessionCallback {
                    override fun success(kycSession: KYCSession) {
                        pcKYCSession = kycSession
                        // A new session has no extended status yet, so only the id, status and
                        // required sources are filled and the other fields are null.
                        callback.success(
                            KycSessionResult(
                                kycSession.sessionId,
                                kycSession.status,
                                kycSession.requiredSources,
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        )
                    }

                    override fun error(e: KYCError) = callback.error(e.message, e.errorCode)
                }
            )
        }
    }

    /**
     * Requires a held session. Example: a map of three entries with one null value uploads two
     * files, and the progress map is seeded with two entries at 0.0 and 0.
     */
    fun uploadAllMedia(captured: HashMap<KYCSession.MediaSourceType, File?>,
                       callback: PCResultUploadFilesCallback<UploadMediaResult>) {
        // Sources never captured are left out; the SDK consumes this copy, not the caller's map.
        val files = HashMap<KYCSession.MediaSourceType, File>()
        captured.forEach { (type, file) -> if (file != null) files[type] = file }
        // One mutable map is shared by every progress result and by the final one. Each result
        // therefore carries the latest value per source, and sources not yet reported keep the
        // zero seed.
        val fileProgress = HashMap<KYCSession.MediaSourceType, FileUploaded?>()
        files.forEach { file ->
            fileProgress[file.key] = FileUploaded(0.0, 0)
        }

        KYCManager.uploadAllMedia(pcKYCSession!!, files, object : KYCManager.UploadMediaCallback {
            override fun success(kycSession: KYCSession) {
                // The final result has inProgress false and the last progress recorded for each
                // source.
                callback.success(UploadMediaResult(inProgress = false, files = fileProgress))
            }

            override fun error(e: KYCError) = callback.error(e.message, e.errorCode)

            override fun onSomeDataUploaded(mediaSourceType: KYCSession.MediaSourceType?, uploaded: Long, total: Long) {
                if (mediaSourceType != null) {
                    // Gives the percentage of bytes sent for that source: 512 of 2048 is 25.0.
                    // Updates without a source type are dropped and send nothing.
                    val progress = (uploaded.toDouble() / total) * 100
                    fileProgress[mediaSourceType] = FileUploaded(progress, total)
                    callback.sendPluginResult(UploadMediaResult(inProgress = true, files = fileProgress))
                }
            }
        })
    }

    fun getVerifiers(callback: PCResultCallback<VerifiersResult>) {
        // Requires a held session; the SDK's verifier list is wrapped as it is.
        KYCManager.getVerifiers(pcKYCSession!!, object : KYCManager.VerifiersListCallback {
            override fun success(session: KYCSession, verifiers: List<KYCSession.Verifier>) {
                callback.success(VerifiersResult(verifers = verifiers))
            }

            override fun error(e: KYCError) = callback.error(e.message, e.errorCode)
        })
    }

    fun startVerification(verification: String, callback: PCResultCallback<VerificationResult>) {
        // valueOf throws IllegalArgumentException for a name that is not a Verifier constant. This
        // happens before the SDK is called and without using the callback.
        val verifier = KYCSession.Verifier.valueOf(verification)

        KYCManager.startVerification(pcKYCSession!!, verifier, object : KYCManager.StartVerificationCallback {
            override fun success(kycSession: KYCSession, result: Any?) {
                // The SDK's untyped result is passed through as retained.
                callback.success(VerificationResult(verifer = verifier, retained = result))
            }

            override fun error(e: KYCError) = callback.error(e.message, e.errorCode)
        })
    }

    fun getRequiredSources(callback: PCResultCallback<RequiredSourcesResult>) {
        KYCManager.getRequiredSources(pcKYCSession!!, object : KYCManager.SessionCallback {
            override fun success(kycSession: KYCSession) {
                callback.success(RequiredSourcesResult(mediaSource = kycSession.requiredSources))
            }

            override fun error(e: KYCError) = callback.error(e.message, e.errorCode)
        })
    }

    fun approveOCRResults(isApprove: Boolean, callback: PCResultCallback<String>) {
        // Approve and decline share this callback, which reports the fixed string "OK" on success.
        val callbackResult = object : KYCManager.SessionCallback {
            override fun success(pcKycSession: KYCSession) {
                callback.success("OK")
            }

            override fun error(e: KYCError) = callback.error(e.message, e.errorCode)
        }

        if (isApprove) {
            KYCManager.approveOCRResults(pcKYCSession!!, callbackResult)
        } else {
            KYCManager.declineOCRResults(pcKYCSession!!, callbackResult)
        }
    }

    fun getOCRResults(callback: PCResultCallback<OCRResult>) {
        KYCManager.getOCRResults(pcKYCSession!!, object : KYCManager.OCRResultsCallback {
            override fun success(pcKycSession: KYCSession, map: Map<String, Any>) {
                // Building OCRResult from the map may throw JSONException, which is reported with
                // code -1.
                try {
                    callback.success(OCRResult(map))
                } catch (e: JSONException) {
                    callback.error(e.message, -1)
                }
            }

            override fun error(e: KYCError) = callback.error(e.message, e.errorCode)
        })
    }

    fun getPCUser(callback: PCResultCallback<PCUserResult>) {
        KYCManager.getPCUser(pcKYCSession!!, object : KYCManager.GetPCUserCallback {
            override fun success(kycSession: KYCSession, userPC: PCUser) {
                // Pairs the SDK user with the id of the session it came from.
                callback.success(
                    PCUserResult(userPC, kycSession.sessionId)
                )
            }

            override fun error(e: KYCError) = callback.error(e.message, e.errorCode)
        })
    }

    /**
     * Clears the held session first, then deletes each listed session and finally the SDK's
     * restored ones. After this, getSessionStatus and getSessionHistory report -1 and the !!
     * methods throw until startSession succeeds.
     */
    fun deleteAllRestoredSessions() {
        pcKYCSession = null

        KYCManager.listSessions().forEach { session -> KYCManager.deleteSession(session) }
        KYCManager.deleteAllRestoredSessions()
    }

    /**
     * Maps a reason code to a fixed Russian user-facing message. A null code or any unlisted code
     * gives an empty string.
     */
    private fun getReasonDescription(code: Int?): String {
        return when (code) {
            100 -> "Произошла ошибка.\n" +
                    "Убедитесь, что:\n" +
                    "1. Используете паспорт РФ\n" +
                    "2. Фотографируете полностью 2 и 3 страницы паспорта (Отчетливо видно, когда выдан паспорт, ФИО, серия и номер)"
            707 -> "Произошла ошибка. Низкий процент сходства на видео и фото.\n" +
                    "Убедитесь, что:\n" +
                    "1. Фотографируете оригинал паспорта\n" +
                    "2. На фотографию паспорта не попадают блики\n" +
                    "3. Видео лица максимально соответствует фотографии в паспорте"
            812 -> "Произошла ошибка. Не распознано поле в паспорте.\n" +
                    "Убедитесь, что:\n" +
                    "1. Используете оригинал паспорта\n" +
                    "2. Фотографируете полностью 2 и 3 страницы паспорта (отчетливо видно, когда выдан паспорт, ФИО, серия и номер)\n" +
                    "3. На фотографию паспорта не попадают блики"
            815 -> "Произошла ошибка. Не подтверждено, что на видео реальный человек"
            831 -> "Ошибка ФНС:\nДанные вашего паспорта не найдены в фнс. Убедитесь, что\n" +
                    "1. В распознанных данных не было ошибки\n" +
                    "2. Наличие ИНН по вашим данным на сайте ФНС - https://service.nalog.ru/inn.do"
            500 -> "Ошибка сервера. Попробуйте повторить выпуск подписи позже"
            else -> ""
        }
    }
}
