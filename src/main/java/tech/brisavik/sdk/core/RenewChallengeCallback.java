/*
 * First renew step after the server returns a challenge. On a new thread it appends a 32-character
 * random nonce to the decoded challenge and wraps the result in a transaction with a fresh UUID
 * transaction id. It then hands the transaction to the keys processor. The nonce and the id travel
 * on in RenewRequestCallback, which later sends the nonce to the server.
 */
package tech.brisavik.sdk.core;

import java.util.UUID;

import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewChallengeCallback implements InteractionManager.RenewChallengeCallback {

    final PCRenewCallback callback;
    final PCKeysProcessor processor;
    final PCUser user;

    RenewChallengeCallback(PCRenewCallback callback, PCKeysProcessor processor, PCUser user) {
        this.callback = callback;
        this.processor = processor;
        this.user = user;
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.postToCallbackThread(() -> callback.error(error));
    }

    @Override
    public void onResult(ChallengeInfo resultInfo) {
        PcLogger.info(PCUsersManager.TAG, " -- Challenge from server successfully received");
        // onResult returns at once; composing the transaction and the processor's renew call run
        // on this new thread.
        new Thread(() -> {
            PcLogger.info(PCUsersManager.TAG, " -- STEP 2. Composing transaction...");
            String transactionId = UUID.randomUUID().toString();
            byte[] nonce = RandomStrings.randomString(32).getBytes();
            byte[] challenge = ByteConverter.hexStr2Bytes(resultInfo.getChallenge());
            // The array holds the challenge bytes followed by the nonce bytes; a 16-byte challenge
            // and a 32-byte nonce give 48 bytes.
            byte[] challengeWithNonce = new byte[challenge.length + nonce.length];
            System.arraycopy(challenge, 0, challengeWithNonce, 0, challenge.length);
            System.arraycopy(nonce, 0, challengeWithNonce, challenge.length, nonce.length);
            PCTransaction transaction = new PCTransaction();
            transaction.appendBinaryData(challengeWithNonce);
            PcLogger.info(PCUsersManager.TAG, " -- Transaction composed");
            PcLogger.info(PCUsersManager.TAG, " -- STEP 3. Getting HMAC and signature, generating new key pair");
            processor.renew(user, transaction, transactionId, new RenewRequestCallback(this, user, nonce, transactionId, callback));
        }).start();
    }
}
