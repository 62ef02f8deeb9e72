/*
 * Builds a non-activated PCUser from an XML document by walking it with a pull parser. The name of
 * each start tag is remembered, and the text that follows is passed to the builder setter chosen
 * for that name. Two flags record whether the tags feeding collect device info and collect events
 * appeared, and when they are absent those settings are set false after the walk. The handle salt
 * is a new random UUID, and any parse failure is logged and gives null.
 */
package tech.brisavik.sdk.core;

import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

import tech.brisavik.sdk.core.PCUser.ActivationState;
import tech.brisavik.sdk.core.PCUser.Builder;

/**
 * This class implements {@link UserLookup} interface and allows to import {@link PCUser} from the XML.
 */
class PCUserXmlImporter implements UserLookup{

    private static final String logTag = "g0"; //NON-NLS

    /**
     * The implementation expects the following arguments:
     *
     * @param key XML document, which contains all{@link PCUser} field
     *
     * @return User or {@code null} in case the operation failed.
     */
    @Override
    public PCUser findUser(String key) {
        PCUser user = null;
        if (key == null || key.isEmpty()) {
            return user;
        }

        try {
            String xmlRaw = key;
            // All spaces, newlines and carriage returns are removed before parsing, including any
            // inside text values, so no whitespace-only text events occur between tags.
            String xml = xmlRaw.trim().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");
            XmlPullParser xmlParser = SdkUtils.createXmlParser(xml);

            boolean withEvent = false;
            boolean withDevice = false;

            // tagName is not cleared at end tags, so a text event is always matched against the
            // most recent start tag.
            String tagName = "";

            Builder builder = PCUser.newBuilder();
            while(xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // Tag names are compared ignoring case, and a tag with no matching branch
                        // has its text ignored.
                        if (tagName.equalsIgnoreCase("userId")) { //NON-NLS
                            builder.setUserId(xmlParser.getText());
                        } else if (tagName.equalsIgnoreCase("expDate")) { //NON-NLS
                            builder.setExpirationDate(xmlParser.getText());
                        } else if (tagName.equalsIgnoreCase("encryptedKey")) { //NON-NLS
                            // The encrypted key arrives as base64 and is decoded before being
                            // stored as key material.
                            builder.setKeyMaterial(ByteConverter.base64ToByte(xmlParser.getText()));
                        } else if (tagName.equalsIgnoreCase("systemId")) { //NON-NLS
                            builder.setSystemId(xmlParser.getText());
                        } else if (tagName.equalsIgnoreCase("withFingerPrint")) { //NON-NLS
                            builder.setCollectLocation(SdkUtils.parseBoolean(xmlParser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectDeviceInfo")) { //NON-NLS
                            builder.setOnlineCredentialsRequired(SdkUtils.parseBoolean(xmlParser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectEvent")) { //NON-NLS
                            builder.setKeysProcessorEnabled(SdkUtils.parseBoolean(xmlParser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectDeviceSIMInfo")) { //NON-NLS
                            builder.setAutosignEnabled(SdkUtils.parseBoolean(xmlParser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectDeviceLocation")) { //NON-NLS
                            builder.setPasswordPolicy(SdkUtils.parseBoolean(xmlParser.getText()));
                        } else if (tagName.equalsIgnoreCase("denyRenewPublicKey")) { //NON-NLS
                            builder.setCollectDeviceInfo(SdkUtils.parseBoolean(xmlParser.getText()));
                            // Set only when this tag's text was seen, which decides the default
                            // applied after the loop.
                            withDevice = true;
                        } else if (tagName.equalsIgnoreCase("passPolicy")) { //NON-NLS
                            builder.setPolicyBits(SdkUtils.parseIntDigits(xmlParser.getText()));
                        } else if (tagName.equalsIgnoreCase("denyStoreWithOSProtection")) { //NON-NLS
                            builder.setCollectEvents(SdkUtils.parseBoolean(xmlParser.getText()));
                            withEvent = true;
                        } else if (tagName.equalsIgnoreCase("interactionExternalURL")) { //NON-NLS
                            builder.setPcExternalUrl(xmlParser.getText());
                        }
                        break;
                }
                // Advancing after the switch means the loop also steps past end tags and other
                // events it ignores.
                xmlParser.next();
            }

            // Without the tag, collect events is explicitly set false rather than left to the
            // builder default.
            if (!withEvent) {
                builder.setCollectEvents(false);
            }

            if (!withDevice) {
                builder.setCollectDeviceInfo(false);
            }

            // XML imports always produce a non-activated user.
            builder.setActivationState(ActivationState.NOT_ACTIVATED);
            builder.setHandleSalt(UUID.randomUUID().toString());

            user = builder.build();
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot parse PCUser from XML", e); //NON-NLS
            user = null;
        }

        return user;
    }
}
