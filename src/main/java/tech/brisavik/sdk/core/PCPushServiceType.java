/*
 * Push services, each paired with a platform string held in platform.
 */
package tech.brisavik.sdk.core;

public enum PCPushServiceType {

    Firebase ("Android"),
    HMS ("Huawei"),
    Edna ("Edna");

    String platform;

    PCPushServiceType(String platform){
        this.platform = platform;
    }
}
