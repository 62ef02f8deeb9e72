/*
 * Contract for per-user key work: processing two transaction lists, fetching a public key, and
 * renewing one transaction with a reason string, each reporting through its callback parameter.
 */
package tech.brisavik.sdk.v5.utils;

import java.util.List;

import tech.brisavik.sdk.core.PCTransaction;
import tech.brisavik.sdk.core.PCUser;

public interface PCKeysProcessor {

    void process(PCUser user, List<PCTransaction> forConfirmation, List<PCTransaction> forDecline, PCMultipleProcessingCallback callback);

    void getPublicKey(PCUser user, PCGetPublicKeyCallback callback);

    void renew(PCUser user, PCTransaction forDecline, String reason, PCRenewRequestCallback callback);

}
