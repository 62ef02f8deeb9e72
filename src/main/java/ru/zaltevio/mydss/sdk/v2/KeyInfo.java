/*
 * Holds what identifies a user's key container (user id, provider name and type, container name),
 * plus whether the key may be exported, the server request and certificate ids, and which keys
 * source it came from. The three constructors fill the identity fields and default the keys source
 * to localGeneric, while the server ids are filled only by fromJson or copyServerIds. toJson and
 * fromJson round-trip the object through org.json. equals and hashCode use the four identity
 * fields only. generatePin is a separate helper that derives a Base64 PIN string from an external
 * id through the hardware transform.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Информация о ключевом контейнере пользователя.
 */
public final class KeyInfo implements Serializable {
    private static final String TAG = "KeyInfo";

    /**
     * Идентификатор пользователя.
     */
    String userId;
    /**
     * Имя провайдера
     */
    String provName;
    /**
     * Тип провайдера
     */
    int provType;
    /**
     * Имя контейнера
     */
    String containerName;

    /**
     * Признак возможности экспорта ключа
     */
    boolean exportable;

    /**
     * Left null by every constructor; set only by fromJson or copyServerIds.
     */
    String requestId;
    /**
     * A non-null value is what makes isCertificateInstalled return true.
     */
    String certificateId;

    /**
     * Set to localGeneric by every constructor, and fromJson falls back to localGeneric when the
     * key is missing or JSON null, so toJson and toString can call getValue on it along those
     * paths.
     */
    KeysSourceIdentifier keysSourceIdentifier;

    /**
     * Конструктор класса KeyInfo.
     * @param userId Идентификатор пользователя.
     * @param provName Имя провайдера.
     * @param provType Тип провайдера.
     * @param containerName Имя контейнера.
     */
    public KeyInfo(String userId, String provName, int provType, String containerName) {
        this.userId = userId;
        this.provName = provName;
        this.provType = provType;
        this.containerName = containerName;
        this.exportable = true;
        this.keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
    }

    /**
     * Конструктор класса KeyInfo.
     * @param userId Идентификатор пользователя.
     * @param provName Имя провайдера.
     * @param provType Тип провайдера.
     * @param containerName Имя контейнера.
     * @param isExportable Возможность экспорта ключей.
     */
    public KeyInfo(String userId, String provName, int provType, String containerName, boolean isExportable) {
        this.userId = userId;
        this.provName = provName;
        this.provType = provType;
        this.containerName = containerName;
        this.exportable = isExportable;
        this.keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
    }

    /**
     * Конструктор класса KeyInfo
     * @param userId Идентификатор пользователя
     */
    public KeyInfo(String userId) {
        this.userId = userId;
        this.provName = null;
        // Default provider type for this constructor; fromJson overwrites it with the stored
        // value.
        this.provType = 80;
        // Each call gets a new random container name, so two KeyInfo objects built from the same
        // userId are not equal, because equals compares containerName.
        this.containerName = UUID.randomUUID().toString();
        this.exportable = true;
        this.keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
    }

    /**
     * Copies only the two server ids from the other object; the identity fields, exportable and
     * keys source of this object are kept.
     */
    void copyServerIds(KeyInfo backupKeyInfo) {
        requestId = backupKeyInfo.requestId;
        certificateId = backupKeyInfo.certificateId;
    }

    /**
     * Encodes externalId as UTF-8 bytes, transforms them with the hardware key, and returns the
     * result as Base64. It returns null when the transform returns null or when anything throws,
     * including a null externalId, so callers must handle a null PIN.
     */
    static String generatePin(String externalId) {
        try {
            byte[] hwKey = Base64Utils.transformWithHardware(externalId.getBytes(StandardCharsets.UTF_8));
            if (hwKey == null) {
                DssLog.error(TAG, "Failed to generate PIN");
                return null;
            }
            return ByteUtils.encodeBase64(hwKey);
        } catch (Exception e) {
            DssLog.error(TAG, "Failed to generate PIN", e);
            return null;
        }
    }

    /**
     * Формирование объекта класса KeyInfo из объекта JSONObject.
     * @param jsonObject JSONObject преобразуемый в объект класса KeyInfo.
     */
    public static KeyInfo fromJson(JSONObject jsonObject) {
        try {
            // userId, provType and containerName are required; if any is missing, getString or
            // getInt throws, and the catch below returns null.
            String userId = jsonObject.getString("userId");
            // The random container name from this constructor is replaced two lines below, so it
            // never survives parsing.
            KeyInfo keyInfo = new KeyInfo(userId);
            keyInfo.provType = jsonObject.getInt("provType");
            keyInfo.containerName = jsonObject.getString("containerName");
            if (jsonObject.has("provName") && !jsonObject.isNull("provName")) {
                keyInfo.provName = jsonObject.getString("provName");
            }
            if (jsonObject.has("certificateId") && !jsonObject.isNull("certificateId")) {
                keyInfo.certificateId = jsonObject.getString("certificateId");
            }
            if (jsonObject.has("requestId") && !jsonObject.isNull("requestId")) {
                keyInfo.requestId = jsonObject.getString("requestId");
            }
            // A missing or null isExportable gives false here, unlike the constructors, which
            // default to true. Example: {"userId":"u","provType":80,"containerName":"c"} parses to
            // exportable=false, provName=null, no server ids, and
            // keysSourceIdentifier=localGeneric.
            if (jsonObject.has("isExportable") && !jsonObject.isNull("isExportable")) {
                keyInfo.exportable = jsonObject.getBoolean("isExportable");
            } else {
                keyInfo.exportable = false;
            }

            if (jsonObject.has("keysSourceIdentifier") && !jsonObject.isNull("keysSourceIdentifier")) {
                keyInfo.keysSourceIdentifier = KeysSourceIdentifier.parse(jsonObject.getString("keysSourceIdentifier"));
            } else {
                keyInfo.keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
            }
            return keyInfo;
        } catch (Exception e) {
            // Any parse failure returns null instead of throwing, so callers must check the
            // result.
            DssLog.error(TAG, "Cannot construct JSON for KeyPair container", e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        KeyInfo other = (KeyInfo) o;
        // Equality ignores exportable, the server ids and the keys source. userId and
        // containerName are dereferenced directly, while provName is compared null-safely.
        return provType == other.provType &&
                userId.equals(other.userId) &&
                Objects.equals(provName, other.provName) &&
                containerName.equals(other.containerName);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent for use
        // in hash-based collections.
        return Objects.hash(userId, provName, provType, containerName);
    }

    public String getCertificateId() {
        return certificateId;
    }


    /**
     * Получение контейнера.
     * @return Возвращает имя контейнера.
     */
    public String getContainerName() {
        return containerName;
    }

    public KeysSourceIdentifier getKeysSourceIdentifier() {
        return keysSourceIdentifier;
    }


    /**
     * Получение имени провайдера.
     * @return Возвращает имя провайдера.
     */
    public String getProvName() {
        return provName;
    }

    /**
     * Получение типа провайдера
     * @return Возвращает тип провайдера.
     */
    public int getProvType() {
        return provType;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Получение идентификатора пользователя.
     * @return Возвращает идентификатор пользователя.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Был ли сертификат установлен
     * @return Возвращает статус сертификата
     */
    public boolean isCertificateInstalled() {
        return certificateId != null;
    }

    /**
     * Возможность экспорта ключа.
     * @return Возвращает признак возможности экспорта ключа.
     */
    public boolean isExportable() {
        return exportable;
    }

    /**
     * Преобразование объекта класса KeyInfo в JSONObject.
     */
    public JSONObject toJson() {
        // With org.json, putting a null value removes the key, so a null provName, certificateId
        // or requestId is simply absent from the output. fromJson handles this through its
        // has/isNull checks, and it reads the always-written isExportable back unchanged.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("provName", provName);
            jsonObject.put("provType", provType);
            jsonObject.put("containerName", containerName);
            jsonObject.put("isExportable", exportable);
            jsonObject.put("certificateId", certificateId);
            jsonObject.put("requestId", requestId);
            jsonObject.put("keysSourceIdentifier", keysSourceIdentifier.getValue());
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot construct JSON for KeyPair container", e);
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "KeyInfo{" +
                "userId='" + userId + '\'' +
                ", provName='" + provName + '\'' +
                ", provType=" + provType +
                ", containerName='" + containerName + '\'' +
                ", isExportable='" + exportable + '\'' +
                ", requestId='" + requestId + '\'' +
                ", certificateId='" + certificateId + '\'' +
                ", keysSourceIdentifier='" + keysSourceIdentifier.getValue() + '\'' +
                '}';
    }
}
