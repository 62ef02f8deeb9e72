/*
 * Turns MyDSS SDK models into Capacitor JSObject and JSArray trees for the JavaScript side, and
 * turns SDK errors into one-line messages. Each converter builds a fresh object by chaining put,
 * and nested lists are mapped element by element into JSArrays in the SDK's order. Most nullable
 * text fields are written as "" instead of null, so those keys are always present as strings. Keys
 * are snake_case except in the certificate converter, which uses camelCase.
 */
package ru.obrabex.plugins.mydss.extensions

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import ru.zaltevio.mydss.sdk.v2.DSSCertificate
import ru.zaltevio.mydss.sdk.v2.DSSOperation
import ru.zaltevio.mydss.sdk.v2.DSSParams
import ru.zaltevio.mydss.sdk.v2.DSSSignServerParams
import ru.zaltevio.mydss.sdk.v2.DSSUser
import ru.zaltevio.mydss.sdk.v2.utils.DSSError
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError

/**
 * Puts the error type in parentheses before its message, so a type T with message "timeout"
 * becomes "(T) timeout"; the whole reason then fits in a single string, such as the one
 * rejectWithLog takes.
 */
internal fun DSSError.getErrorMessage() = "(${this.type}) ${this.message}"

/**
 * Uses the same "(type) message" format for network errors, so network failures read the same as
 * other SDK errors.
 */
internal fun DSSNetworkError.getErrorMessage() = "(${this.type}) ${this.message}"

/**
 * Unlike the other converters this one is public, so it can be called from outside the module.
 * state is the status enum's name, and registered_device_token and device_name are always sent as
 * empty strings because no user field feeds them.
 */
fun DSSUser.toJSObject() = JSObject()
        .put("user_id", this.dssUserId)
        .put("key_id", this.myDSSKeyID)
        .put("not_before", this.notBefore)
        .put("not_after", this.notAfter)
        .put("code_expiration_interval", this.codeExpirationInterval)
        .put("service_url", this.serviceUrl)
        .put("state", this.status.name)
        .put("external_id", this.externalId ?: "")
        .put("alias", this.alias ?: "")
        .put("name", this.name)
        .put("profile", this.profile ?: "")
        .put(
            "verification", if (this.verificationRequired()) {
                "required"
            } else {
                // verificationRequired is tested first, so a user for whom both checks are true
                // still yields "required". "qrRequired" comes only when that check is false and
                // the QR check is true, and "notRequired" when both are false.
                if (this.qRVerificationRequired()) "qrRequired" else "notRequired"
            }
        )
        .put("registered_device_token", "")
        .put("device_name", "")

/**
 * Keys here are camelCase, unlike in the user and operation objects. cid, rid, friendlyName and
 * state fall back to "" when absent, while type is read without a null check and contributes its
 * enum name.
 */
internal fun DSSCertificate.toJSObject() = JSObject()
        .put("cid", this.dssCertificateId ?: "")
        .put("rid", this.dssCertificateRequestId ?: "")
        .put("caId", this.caID)
        .put("content", this.content)
        .put("friendlyName", this.friendlyName ?: "")
        .put("dn", this.subjectDN)
        .put("notBefore", this.notBefore)
        .put("notAfter", this.notAfter)
        .put("isDefault", this.isDefault)
        .put("type", this.type.name)
        .put("state", this.state?.name ?: "")
        .put("isClient", this.isClient)

/**
 * The description object is always present; if the operation has none, its three fields are "".
 * is_client_side and is_full_doc_required are sent as the strings "true" or "false", whereas the
 * per-document view flags stay booleans. Documents keep their SDK order, and xml_encrypted_key and
 * document_pre_data_id are always empty strings.
 */
internal fun DSSOperation.toJSObject() = JSObject()
        .put(
            "description", JSObject()
                .put("type", this.description?.type ?: "")
                .put("caption", this.description?.caption ?: "")
                .put("description", this.description?.description ?: "")
        )
        .put("expires_at", this.expiresAt)
        .put("document_count", this.documentCount)
        .put("transaction_id", this.operationId)
        .put("certificate_id", this.certificateId ?: "")
        .put("is_client_side", this.isClientSide.toString())
        .put("is_full_doc_required", this.isFullDocRequired.toString())
        .put("parameters", this.parameters)
        .put(
            "documents", JSArray(this.documents.map { document ->
            JSObject()
                .put("id", document.id ?: "")
                .put("document_info", document.documentInfo ?: "")
                .put("document_hash", document.documentHash)
                .put("document_pre_signed_hash", document.documentPreSignedHash ?: "")
                .put("xml_encrypted_key", "")
                .put("document_pre_data_id", "")
                .put("snippet", document.snippet ?: "")
                .put("snippet_hash", document.snippetHash)
                .put("file_size", document.fileSize)
                .put("is_snippet_view_available", document.isSnippetViewAvailable)
                .put("is_printable_view_available", document.isPrintableViewAvailable)
                .put("is_raw_view_available", document.isRawViewAvailable)
        })
        )

/**
 * The server's policy with its key protection flags as a nested object; the deprecated collect and
 * scoring flags are left out.
 */
internal fun DSSParams.toJSObject() = JSObject()
        .put("self_registration_enabled", this.isSelfRegistrationEnabled)
        .put("external_login_required", this.isExternalLoginRequired)
        .put("key_activation_required", this.isKeyActivationRequired)
        .put("activation_code_length", this.activationCodeLength)
        .put(
            "key_protection_flags", JSObject()
                .put("password_policy", this.keyProtectionFlags.passwordPolicy)
                .put("deny_os_protection", this.keyProtectionFlags.isDenyOSProtection)
                .put("fingerprint_required", this.keyProtectionFlags.isFingerprintRequired)
                .put("strong_key_protection_type", this.keyProtectionFlags.isStrongKeyProtectionType)
        )

/**
 * Policy ids are stringified, eku_templates maps each template's name to its OIDs, and ca_type is
 * the CA's type ("" when unknown).
 */
internal fun DSSSignServerParams.toJSObject() = JSObject()
        .put(
            "ca_policies", JSArray(
                this.caPolicies.map { caPolicy ->
                    JSObject()
                        .put("id", caPolicy.id.toString())
                        .put("name", caPolicy.name)
                        .put("active", caPolicy.isActive)
                        .put("sp_changes_enable", caPolicy.isSnChangesEnable)
                        .put("allow_user_mode", caPolicy.isAllowUserMode)
                        .put(
                            "name_policy", JSArray(
                                caPolicy.namePolicy.map { namePolicy ->
                                    JSObject()
                                        .put("is_required", namePolicy.isRequired)
                                        .put("name", namePolicy.name)
                                        .put("order", namePolicy.order)
                                        .put("oid", namePolicy.oid)
                                        .put("value", namePolicy.value ?: "")
                                        .put("string_identifier", namePolicy.stringIdentifier)
                                }
                            )
                        )
                        .put("eku_templates", JSObject().apply {
                            // Each template name becomes a key whose value is its OIDs as a JSON
                            // array, so a template "A" with OIDs x and y gives "A": [x, y]. toList
                            // turns the OID collection into the list that the JSArray is built
                            // from.
                            caPolicy.ekuTemplates.forEach { (name, oids) -> put(name, JSArray(oids.toList())) }
                        })
                        .put(
                            "templates_infos", JSArray(
                                caPolicy.templateInfos.map { info ->
                                    JSObject()
                                        .put("name", info.name)
                                        .put("description_url", info.descriptionUri)
                                }
                            )
                        )
                        .put("ca_type", caPolicy.caType?.name ?: "")
                }
            )
        )
        .put(
            "processing_templates", JSArray(
                this.processingTemplates.map { templates ->
                    JSObject()
                        .put("id", templates.id)
                        .put("description", templates.description ?: "")
                }
            )
        )
