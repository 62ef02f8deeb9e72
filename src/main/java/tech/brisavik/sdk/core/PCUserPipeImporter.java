/*
 * Parses a newline-separated record of six to nine lines into a PCUser. The first line must be a
 * three-digit code, and buildFromFields copies the positional fields into a builder. The code then
 * decides whether the hex key at index 4 is imported as raw keys or stored as split keys.
 */
package tech.brisavik.sdk.core;

import java.util.UUID;

import tech.brisavik.sdk.core.PCUser.ActivationState;
import tech.brisavik.sdk.core.PCUser.Builder;

class PCUserPipeImporter implements UserLookup {

    @Override
    public PCUser findUser(String pipeString) {
        PCUser user;

        if (pipeString == null || pipeString.isEmpty()) {
            return null;
        }

        String[] pipedUser = pipeString.split("\n");

        if (pipedUser.length < 6 || pipedUser.length > 9) {
            return null;
        }

        // matches needs the whole line to be three digits, so a trailing carriage return from CRLF
        // input makes the record rejected.
        if (!pipedUser[0].matches("\\d{3}")) {
            return null;
        }

        Builder builder = new PCUser.Builder();

        user = null;

        // The first code gives an activated user with raw keys, the second a non-activated one
        // with split keys, and any other code returns null.
        if (Integer.valueOf(pipedUser[0]).compareTo(PCHelper.USER_CODE_FIRST) == 0) {
            builder.setActivationState(ActivationState.ACTIVATED);
            user = buildFromFields(builder, pipedUser);
            user.importRawKeys(ByteConverter.hexStr2Bytes(pipedUser[4].trim().toUpperCase()));
        }

        if (Integer.valueOf(pipedUser[0]).compareTo(PCHelper.USER_CODE_SECOND) == 0) {
            builder.setActivationState(ActivationState.NOT_ACTIVATED);
            user = buildFromFields(builder, pipedUser);
            user.storeSplitKeys(ByteConverter.hexStr2Bytes(pipedUser[4].trim().toUpperCase()));
        }

        return user;
    }

    /**
     * Indexes 0, 3, 4 and 7 are not copied here, and a six-line record stops at index 5, which
     * leaves flags and external URL at the builder defaults.
     */
    private PCUser buildFromFields(Builder builder, String[] pipedUser) {
        for (int i = 0; i < pipedUser.length; i++) {
            switch (i) {
                case 1:
                    builder.setSystemId(pipedUser[i].trim());
                    break;
                case 2:
                    builder.setUserId(pipedUser[i].trim());
                    break;
                case 5:
                    builder.setExpirationDate(pipedUser[i].trim());
                    break;
                case 6:
                    builder.setFlags(SdkUtils.parseIntDigits(pipedUser[i].trim()));
                    break;
                case 8:
                    builder.setPcExternalUrl(pipedUser[i].trim());
                    break;
            }
        }
        // Each import gets a new random handle salt.
        builder.setHandleSalt(UUID.randomUUID().toString());
        return builder.build();
    }
}
