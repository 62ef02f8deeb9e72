/*
 * Turns a JSON operation record from the API into a DSSOperation with its nested documents,
 * description, app-system info and enum states. importFromAPI fills the current instance in place.
 * It reads the scalar fields and the required transactionId first, then parses each optional
 * section inside its own try block, so a bad section is logged and left empty while the rest still
 * loads. Documents are parsed one by one through DSSDocument.importFromAPI; failed ones are
 * dropped and the rest are sorted by order before being stored as an array. The inherited imported
 * flag ends true only when no exception escapes to the outermost handler, and the deprecated
 * builders assemble the same objects directly without JSON.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Данные об операции.
 */
@SuppressWarnings("unused")
public final class DSSOperation extends ApiImportable implements Serializable {

  protected String operationId;
  protected DSSOperationDescription description;
  protected long createdAt;
  protected long expiresAt;
  protected int documentCount;
  protected DSSDocument[] documents;
  protected boolean isClientSide;
  protected boolean isFullDocRequired;
  protected String certificateId;
  protected AutoSignState autoSignState;
  protected AppSystemInfo appSystemInfo;
  protected PackageOperationConfirmationMode documentSelectionMode;
  /**
   * Raw map that starts empty; importFromAPI adds string entries to it, while Builder.build can
   * replace it with null, which getParameters then turns back into an empty map.
   */
  protected HashMap parameters = new HashMap();

  protected DSSOperation() {
  }

  /**
   * Метод возвращает параметры операции
   *
   * @return Параметры операции
   */
  public HashMap<String, String> getParameters() {
    // The field is null only when Builder.build copied a builder whose parameters were never set,
    // because the field initializer otherwise provides an empty map.
    if (this.parameters == null) {
      this.parameters = new HashMap<String, String>();
    }
    return this.parameters;
  }

  /**
   * Инициализация данных операции на основе строки с JSON
   *
   * @param json JSON, содержащий описание операции
   * @return объект данных операции
   */
  @Override
  protected DSSOperation importFromAPI(String json) {
    // The alias points at this instance, so the fields are written in place and the same object is
    // returned even when import fails; in that case it may carry partly filled fields while
    // imported is false.
    DSSOperation operation = this;
    try {
      JSONObject rootObject = new JSONObject(json);

      // getString throws when transactionId is absent, which skips every later section and ends in
      // the outer handler with imported set to false.
      operation.operationId = rootObject.getString("transactionId");
      operation.createdAt = JsonUtils.readLong(rootObject, "createdAt");
      operation.expiresAt = JsonUtils.readLong(rootObject, "expiresAt");
      operation.documentCount = JsonUtils.readInt(rootObject, "documentCount");
      operation.isClientSide = JsonUtils.readBoolean(rootObject, "isClientSide");
      operation.isFullDocRequired = JsonUtils.readBoolean(rootObject, "isFullDocRequired");
      operation.certificateId = JsonUtils.readString(rootObject, "certificateId");

      // Each optional section has its own handler so that a malformed section only logs a warning
      // and the operation can still be marked imported.
      try {
        // Checking both has and isNull skips an absent key and an explicit JSON null alike,
        // leaving description null in either case.
        if (rootObject.has("description") && !rootObject.isNull("description")) {
          operation.description = DSSOperationDescription.parseFromJSON(rootObject.getJSONObject("description"));
        }
      } catch (Exception exception) {
        DssLog.warning("DSSOperation", "Failed to parse operation description", exception);
      }

      try {
        if (rootObject.has("parameters") && !rootObject.isNull("parameters")) {
          JSONObject paramsObj = rootObject.getJSONObject("parameters");
          Iterator<String> keys = paramsObj.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            // Entries are added to the existing map, so a repeated import overwrites equal keys.
            // If a read throws, the loop stops at that key and the entries already put stay in the
            // map.
            String value = paramsObj.getString(key);
            this.parameters.put(key, value);
          }
        }
      } catch (Exception e) {
        DssLog.warning("DSSOperation", "Failed to parse operation parameters", e);
      }


      try {
        if (rootObject.has("documents") && !rootObject.isNull("documents")) {
          JSONArray documentsJSONArray = rootObject.getJSONArray("documents");
          ArrayList<DSSDocument> documentsList = new ArrayList<>();
          for (int i = 0; i < documentsJSONArray.length(); ++i) {
            JSONObject documentObj = documentsJSONArray.getJSONObject(i);
            // Each element is turned back into text because DSSDocument.importFromAPI takes a JSON
            // string, not a JSONObject.
            String documentObjStr = documentObj.toString();
            DSSDocument document = (DSSDocument) new DSSDocument().importFromAPI(documentObjStr);
            // A document whose import failed, for example one lacking documentHash or snippetHash,
            // is left out, so the stored array can be shorter than the JSON array.
            if (document.imported) {
              documentsList.add(document);
            } else {
              DssLog.warning("DSSOperation", "Failed to import document from " + documentObjStr);
            }
          }
          // документы упорядочиваются по полю order
          documentsList.sort(Comparator.comparingInt(o -> o.order));
          // The array is sized to the surviving documents only, so its length can differ from
          // documentCount.
          this.documents = new DSSDocument[documentsList.size()];
          documentsList.toArray(this.documents);
        }
      } catch (Exception exception) {
        // If this section throws, documents keeps its previous value, which for a fresh instance
        // is null; getDocuments later turns that into an empty array.
        DssLog.warning("DSSOperation", "Failed to parse documents", exception);
      }

      try {
        if (rootObject.has("autoSignState") && !rootObject.isNull("autoSignState")) {
          String state = rootObject.getString("autoSignState");
          // Matching ignores case, so "enabled" or "ENABLED" gives Enabled. Any other text logs a
          // warning and yields null rather than failing the import.
          if (state.equalsIgnoreCase(AutoSignState.Aware.name())) {
            this.autoSignState = AutoSignState.Aware;
          } else if (state.equalsIgnoreCase(AutoSignState.Enabled.name())) {
            this.autoSignState = AutoSignState.Enabled;
          } else if (state.equalsIgnoreCase(AutoSignState.Disabled.name())) {
            this.autoSignState = AutoSignState.Disabled;
          } else {
            DssLog.warning("DSSOperation", "Unknown autoSignState: " + state);
            this.autoSignState = null;
          }
        } else {
          this.autoSignState = null;
        }
      } catch (JSONException e) {
        DssLog.warning("DSSOperation", "Failed to get autoSignState", e);
        this.autoSignState = null;
      }


      try {
        if (rootObject.has("appSystemInfo") && !rootObject.isNull("appSystemInfo")) {
          // AppSystemInfo.parseFromJSON catches its own JSONException and returns null, so a
          // malformed object also leaves appSystemInfo null.
          this.appSystemInfo = AppSystemInfo.parseFromJSON(rootObject.getJSONObject("appSystemInfo"));
        } else {
          this.appSystemInfo = null;
        }
      } catch (JSONException e) {
        DssLog.warning("DSSOperation", "Failed to get appSystemInfo", e);
        this.appSystemInfo = null;
      }

      try {
        if (rootObject.has("documentSelectionMode") && !rootObject.isNull("documentSelectionMode")) {
          // valueOf needs an exact, case-sensitive constant name. An unknown name throws
          // IllegalArgumentException, which this JSONException handler does not catch, so it
          // reaches the outer handler and the operation ends with imported false.
          this.documentSelectionMode = PackageOperationConfirmationMode.valueOf(rootObject.getString("documentSelectionMode"));
        } else {
          this.documentSelectionMode = null;
        }
      } catch (JSONException e) {
        DssLog.warning("DSSOperation", "Failed to get documentSelectionMode", e);
        this.documentSelectionMode = null;
      }

      // Reached only when every statement above either succeeded or had its exception caught by an
      // inner handler.
      operation.imported = true;
    } catch (Exception ex) {
      DssLog.error("DSSOperation", "Failed to import DSSOperation", ex);
      operation.imported = false;
    }
    return operation;
  }

  /**
   * Тип сигнатуры
   */
  public enum SignatureType {
    /**
     * Подпись ГОСТ 34.10
     */
    GOST3410,

    /**
     * CMS-подпись
     */
    CMS,

    /**
     * CAdES-подпись
     */
    CAdES
  }

  /**
   * Тип шифрования
   */
  public enum EncryptionType {
    /**
     * CMS-шифрование
     */
    CMS,

    /**
     * XML-шифрование
     */
    XML

  }

  /**
   * Билдер для инициализации данных операции.
   *
   * @deprecated
   */
  @Deprecated
  public static final class Builder {

    /**
     * Every value is copied as is by build; the Builder adds no defaults and no checks.
     */
    protected String operationId;
    protected DSSOperationDescription description;
    protected long expiresAt;
    protected long createdAt;
    protected int documentCount;
    protected DSSDocument[] documents;
    protected boolean isClientSide;

    protected boolean isFullDocRequired;
    protected String certificateId;
    protected HashMap parameters;

    /**
     * The constructor is package-private, so code outside the package obtains a Builder through
     * DSSOperation.builder().
     */
    Builder() {
    }

    /**
     * autoSignState, appSystemInfo and documentSelectionMode are not set here and stay null. The
     * documents array and parameters map are assigned by reference, so later changes through the
     * builder's objects show in the built operation.
     */
    public DSSOperation build() {
      DSSOperation operation = new DSSOperation();
      operation.operationId = this.operationId;
      operation.description = this.description;
      operation.expiresAt = this.expiresAt;
      operation.createdAt = this.createdAt;
      operation.documentCount = this.documentCount;
      operation.documents = this.documents;
      operation.isClientSide = this.isClientSide;
      operation.isFullDocRequired = this.isFullDocRequired;
      operation.certificateId = this.certificateId;
      operation.parameters = this.parameters;
      return operation;
    }

    public Builder certificateId(String certificateId) {
      this.certificateId = certificateId;
      return this;
    }

    public Builder createdAt(long createdAt) {
      this.createdAt = createdAt;
      return this;
    }

    public Builder description(DSSOperationDescription description) {
      this.description = description;
      return this;
    }

    public Builder documentCount(int documentCount) {
      this.documentCount = documentCount;
      return this;
    }

    public Builder documents(DSSDocument[] documents) {
      this.documents = documents;
      return this;
    }

    public Builder expiresAt(long expiresAt) {
      this.expiresAt = expiresAt;
      return this;
    }

    public Builder isClientSide(boolean isClientSide) {
      this.isClientSide = isClientSide;
      return this;
    }

    public Builder isFullDocRequired(boolean isFullDocRequired) {
      this.isFullDocRequired = isFullDocRequired;
      return this;
    }

    public Builder operationId(String operationId) {
      this.operationId = operationId;
      return this;
    }

    public Builder parameters(HashMap<String, String> parameters) {
      this.parameters = parameters;
      return this;
    }
  }

  /**
   * Returns a new, independent Builder on each call; nothing is shared between builders.
   */
  @Deprecated
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Тип данных документа
   */
  public enum DSSOperationDataType {
    /**
     * PDF
     */
    pdf,
    /**
     * Plain Text
     */
    utf8,
    /**
     * Другой
     */
    other
  }

  /**
   * Описание операции
   */
  public static class DSSOperationDescription implements Serializable {
    private String type;
    private String caption;
    private String description;

    private DSSOperationDescription() {
    }

    /**
     * Always returns an object. If a read throws, the error is logged and the fields read before
     * the failure keep their values while the rest stay null.
     */
    protected static DSSOperationDescription parseFromJSON(JSONObject json) {
      DSSOperationDescription operationDescription = new DSSOperationDescription();
      try {
        operationDescription.caption = JsonUtils.readString(json, "caption");
        operationDescription.type = JsonUtils.readString(json, "type");
        operationDescription.description = JsonUtils.readString(json, "description");
      } catch (Exception e) {
        DssLog.error("DSSOperation", "Failed to parse description", e);
      }
      return operationDescription;
    }

    /**
     * The caption field is itself JSON text holding two objects, keys and values, that share key
     * names. Each key k yields Caption(keys[k], values[k]); for example keys {"a":"Sum"} with
     * values {"a":"100"} gives one Caption with title Sum and value 100.
     */
    protected List<Caption> parseCaption() {
      List<Caption> result = new ArrayList<>();
      // A null caption gives an empty list instead of an exception.
      if (caption == null) {
        return result;
      }
      try {
        JSONObject captionObject = new JSONObject(this.caption);
        JSONObject keysObject = captionObject.getJSONObject("keys");
        JSONObject valuesObject = captionObject.getJSONObject("values");
        Iterator<String> keys = keysObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // This local caption is the title taken from keysObject; it hides the field of the same
          // name only inside the loop.
          String caption = JsonUtils.readString(keysObject, key);
          String value = JsonUtils.readString(valuesObject, key);
          // A pair with a null or empty side is skipped with a warning, so the result can hold
          // fewer entries than keysObject.
          if (caption != null && value != null && !caption.isEmpty() && !value.isEmpty()) {
            result.add(new Caption(caption, value));
          } else {
            DssLog.warning("DSSOperation", "Failed to parse key " + key + " in caption");
          }
        }
      } catch (Exception e) {
        // On any parsing error the list built so far is returned, so a caller may receive a
        // partial result rather than an empty one.
        DssLog.warning("DSSOperation", "Caption was not parsed correctly", e);
        return result;
      }
      return result;
    }

    /**
     * Устаревший конструктор
     *
     * @param type        Тип объекта
     * @param caption     Заголовок
     * @param description Описание
     */
    @Deprecated
    public DSSOperationDescription(String type, String caption, String description) {
      this.type = type;
      this.caption = caption;
      this.description = description;
    }

    public String getCaption() {
      return caption;
    }

    public String getDescription() {
      return description;
    }

    public String getType() {
      return type;
    }
  }

  /**
   * Возможные значения AutoSignState
   */
  public enum AutoSignState {
    /**
     * importFromAPI maps autoSignState text to these constants by a case-insensitive name match,
     * so renaming a constant changes which JSON values are accepted.
     */
    Aware,
    /**
     * Автоматическое подписание включено
     */
    Enabled,
    /**
     * Автоматическое подписание выключено
     */
    Disabled
  }

  /**
   * Режим отбора документов для пакетных операций
   */
  public enum PackageOperationConfirmationMode {
    /**
     * documentSelectionMode text is matched with valueOf, an exact case-sensitive comparison, so
     * these names must equal the strings sent in JSON.
     */
    None,
    /**
     * Принудительно частичная обработка пакета
     */
    ForcePartialPackageOperation,
    /**
     * Принудительно обработка всего пакета
     */
    ForceEntirePacketOperation
  }

  /**
   * Документ, являющийся предметом операции подписания / расшифровки данных
   */
  public static class DSSDocument extends ApiImportable implements Serializable {

    protected String id;
    protected String documentInfo;
    protected String documentHash;
    protected String snippet;
    protected String snippetHash;
    protected long fileSize;
    protected boolean printableViewAvailable;
    protected boolean rawViewAvailable;
    protected boolean snippetViewAvailable;
    /**
     * Sort key used by DSSOperation.importFromAPI when it orders the documents array.
     */
    protected int order;
    protected String documentPreSignedHash;
    /**
     * This field and the two agreeKey byte arrays are decoded from hex strings in the JSON by
     * ByteUtils.hexToBytes.
     */
    protected byte[] xmlEncryptedKey;
    protected String documentPreDataId;
    /**
     * importFromAPI never sets data; only DSSDocument.Builder fills it.
     */
    protected byte[] data;
    protected byte[] agreeKeyUkm;
    protected byte[] agreeKeyPublicKey;
    protected int agreeKeyVkoAlgId;


    /**
     * Fills this instance in place and returns it. documentHash and snippetHash are read with
     * getString and so must be present; their absence throws, sets imported to false, and makes
     * the enclosing operation drop this document.
     */
    @Override
    protected DSSDocument importFromAPI(String json) {
      DSSDocument document = this;
      try {
        JSONObject rootObject = new JSONObject(json);
        document.id = JsonUtils.readString(rootObject, "id");
        document.documentInfo = JsonUtils.readString(rootObject, "documentInfo");
        document.documentHash = rootObject.getString("documentHash");
        document.snippet = JsonUtils.readString(rootObject, "snippet");
        document.snippetHash = rootObject.getString("snippetHash");
        document.fileSize = JsonUtils.readLong(rootObject, "fileSize");
        document.printableViewAvailable = JsonUtils.readBoolean(rootObject, "isPrintableViewAvailable");
        document.rawViewAvailable = JsonUtils.readBoolean(rootObject, "isRawViewAvailable");
        document.snippetViewAvailable = JsonUtils.readBoolean(rootObject, "isSnippetViewAvailable");
        document.documentPreSignedHash = JsonUtils.readString(rootObject, "documentPreSignedHash");
        // Decoding happens in the same try block, so an exception from hexToBytes also marks the
        // document as not imported.
        document.xmlEncryptedKey = ByteUtils.hexToBytes(JsonUtils.readString(rootObject, "xmlEncryptedKey"));
        document.documentPreDataId = JsonUtils.readString(rootObject, "documentPreDataId");
        document.agreeKeyUkm = ByteUtils.hexToBytes(JsonUtils.readString(rootObject, "agreeKeyUkm"));
        document.agreeKeyPublicKey = ByteUtils.hexToBytes(JsonUtils.readString(rootObject, "agreeKeyPublicKey"));
        document.agreeKeyVkoAlgId = JsonUtils.readInt(rootObject, "agreeKeyVkoAlgId");
        document.order = JsonUtils.readInt(rootObject, "order");
        document.imported = true;
      } catch (Exception ex) {
        DssLog.error("DSSOperation", "Failed to import DSSDocument", ex);
        document.imported = false;
      }
      return document;
    }

    protected DSSDocument() {
    }

    // Документы равны при совпадении ID и хеша
    @Override
    public boolean equals(Object o) {
      // Two documents are equal when their id values match and their documentHash values match,
      // with documentHash allowed to be null on both. id is dereferenced directly, so this
      // document's id must not be null.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DSSDocument document = (DSSDocument) o;
      return id.equals(document.id) &&
        Objects.equals(documentHash, document.documentHash);
    }

    @Override
    public int hashCode() {
      // Uses the same two fields as equals, so equal documents produce equal hashes and can be
      // used together in hash-based sets and maps.
      return Objects.hash(id, documentHash);
    }

    @Override
    public String toString() {
      // Prints only the descriptive fields; the byte arrays, preSigned hash and agreeKey values
      // are not included.
      return "DSSDocument{" +
        "id='" + id + '\'' +
        ", documentInfo='" + documentInfo + '\'' +
        ", documentHash='" + documentHash + '\'' +
        ", snippet='" + snippet + '\'' +
        ", snippetHash='" + snippetHash + '\'' +
        ", fileSize=" + fileSize +
        ", isPrintableViewAvailable=" + printableViewAvailable +
        ", isRawViewAvailable=" + rawViewAvailable +
        ", isSnippetViewAvailable=" + snippetViewAvailable +
        ", order=" + order +
        '}';
    }

    /**
     * @return Данные документа
     */
    public byte[] getData() {
      return data;
    }

    /**
     * @return HASH документа
     */
    public String getDocumentHash() {
      return documentHash;
    }

    /**
     * @return Дополнительная информация по документу
     */
    public String getDocumentInfo() {
      return documentInfo;
    }

    /**
     * @return HASH pre-signed документа
     */
    public String getDocumentPreSignedHash() {
      return documentPreSignedHash;
    }

    /**
     * @return Размер документа
     */
    public long getFileSize() {
      return fileSize;
    }

    /**
     * @return Идентификатор документа
     */
    public String getId() {
      return id;
    }

    /**
     * @return Порядок документа в массиве {@link DSSOperation#documents} операции
     */
    public int getOrder() {
      return order;
    }

    /**
     * @return Сниппет документа
     */
    public String getSnippet() {
      return snippet;
    }

    /**
     * @return HASH сниппета
     */
    public String getSnippetHash() {
      return snippetHash;
    }

    /**
     * @return Доступна ли возможность получить PDF документа
     */
    public boolean isPrintableViewAvailable() {
      return printableViewAvailable;
    }

    /**
     * @return Доступна ли возможность получить текстовый вариант документа
     */
    public boolean isRawViewAvailable() {
      return rawViewAvailable;
    }

    /**
     * @return Доступен ли сниппет
     */
    public boolean isSnippetViewAvailable() {
      return snippetViewAvailable;
    }

    /**
     * Билдер для документа.
     */
    @Deprecated
    public static final class Builder {
      String id;
      String documentInfo;
      String documentHash;
      String snippet;
      String snippetHash;
      long fileSize;
      boolean printableViewAvailable;
      boolean rawViewAvailable;
      boolean snippetViewAvailable;
      String documentPreSignedHash;
      byte[] xmlEncryptedKey;
      String documentPreDataId;
      byte[] data;

      /**
       * order, agreeKeyUkm, agreeKeyPublicKey and agreeKeyVkoAlgId are not set here, so a built
       * document has order 0 and null or zero agreeKey values. Byte arrays are assigned by
       * reference.
       */
      public DSSDocument build() {
        DSSDocument document = new DSSDocument();
        document.id = this.id;
        document.documentInfo = this.documentInfo;
        document.documentHash = this.documentHash;
        document.snippet = this.snippet;
        document.snippetHash = this.snippetHash;
        document.fileSize = this.fileSize;
        document.printableViewAvailable = this.printableViewAvailable;
        document.rawViewAvailable = this.rawViewAvailable;
        document.snippetViewAvailable = this.snippetViewAvailable;
        document.documentPreSignedHash = this.documentPreSignedHash;
        document.xmlEncryptedKey = this.xmlEncryptedKey;
        document.documentPreDataId = this.documentPreDataId;
        document.data = this.data;
        return document;
      }

      public Builder data(byte[] data) {
        this.data = data;
        return this;
      }

      public Builder documentHash(String documentHash) {
        this.documentHash = documentHash;
        return this;
      }

      public Builder documentInfo(String documentInfo) {
        this.documentInfo = documentInfo;
        return this;
      }

      public Builder fileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
      }

      public Builder id(String id) {
        this.id = id;
        return this;
      }

      public Builder printableViewAvailable(boolean printableViewAvailable) {
        this.printableViewAvailable = printableViewAvailable;
        return this;
      }

      public Builder rawViewAvailable(boolean rawViewAvailable) {
        this.rawViewAvailable = rawViewAvailable;
        return this;
      }

      public Builder snippet(String snippet) {
        this.snippet = snippet;
        return this;
      }

      public Builder snippetHash(String snippetHash) {
        this.snippetHash = snippetHash;
        return this;
      }

      public Builder snippetViewAvailable(boolean snippetViewAvailable) {
        this.snippetViewAvailable = snippetViewAvailable;
        return this;
      }
    }
  }

  /**
   * Дополнительная информация по системе, сформировавшей операцию
   */
  public static class AppSystemInfo implements Serializable {
    private String clientId;
    private String title;
    private String description;

    public String getClientId() {
      return clientId;
    }

    public String getDescription() {
      return description;
    }

    public String getTitle() {
      return title;
    }

    protected static AppSystemInfo parseFromJSON(JSONObject json) {
      // A null input gives null with no log entry.
      if (json == null) {
        return null;
      }
      AppSystemInfo appSystemInfo = new AppSystemInfo();
      try {
        // clientId is required: a missing key throws JSONException, which is logged and turns the
        // whole result into null, even if title and description could be read.
        appSystemInfo.clientId = json.getString("clientId");
        appSystemInfo.title = JsonUtils.readString(json, "title");
        appSystemInfo.description = JsonUtils.readString(json, "description");
        return appSystemInfo;
      } catch (JSONException e) {
        DssLog.error("DSSOperation", "Failed to parse description", e);
        return null;
      }
    }
  }

  /**
   * @return Информация о системе, сформировавшей операцию {@link AppSystemInfo}
   */
  public AppSystemInfo getAppSystemInfo() {
    return appSystemInfo;
  }

  /**
   * @return Состояние в плане потенциального автоматического подписания {@link AutoSignState}
   */
  public AutoSignState getAutoSignState() {
    // Null when the key is absent, JSON null, not one of the three names, or unreadable.
    return autoSignState;
  }

  /**
   * @return Идентификатор сертификата
   */
  public String getCertificateId() {
    return certificateId;
  }

  /**
   * @return Дата создания операции
   */
  public long getCreatedAt() {
    return createdAt;
  }

  /**
   * Возвращает описание операции.
   *
   * @return Описание операции {@link DSSOperationDescription}
   */
  public DSSOperationDescription getDescription() {
    return description;
  }

  /**
   * @return Количество документов в операции
   */
  public int getDocumentCount() {
    // Read from its own documentCount key and never compared with the parsed array, so it can
    // differ from getDocuments().length.
    return documentCount;
  }

  /**
   * @return Режим отбора документов пакета {@link PackageOperationConfirmationMode}
   */
  public PackageOperationConfirmationMode getDocumentSelectionMode() {
    // Null when the key is absent or JSON null; an unknown name does not give null but fails the
    // whole import.
    return documentSelectionMode;
  }

  /**
   * Возвращает документы, являющиеся объектом операции
   *
   * @return Массив {@link DSSDocument}
   */
  public DSSDocument[] getDocuments() {
    // documents is null when the JSON had no documents, that section failed, or a Builder never
    // set it. The empty array is stored, so later calls return that same array, and callers get
    // the stored array itself, so element changes affect this operation.
    if (this.documents == null) {
      this.documents = new DSSDocument[0];
    }
    return documents;
  }

  /**
   * @return Дата истечения срока действия операции
   */
  public long getExpiresAt() {
    return expiresAt;
  }

  /**
   * @return Идентификатор операции
   */
  public String getOperationId() {
    // The value comes from the JSON key transactionId.
    return operationId;
  }

  /**
   * @return true, если операция выполняется на стороне клиента
   */
  public boolean isClientSide() {
    return isClientSide;
  }

  /**
   * @return Требуется ли полный документ
   */
  public boolean isFullDocRequired() {
    return isFullDocRequired;
  }

  /**
   * Immutable title and value pair built by DSSOperationDescription.parseCaption from matching
   * keys and values entries.
   */
  protected static class Caption implements Serializable {

    private final String title;
    private final String value;

    protected Caption(String title, String value) {
      this.title = title;
      this.value = value;
    }

    protected String getTitle() {
      return title;
    }

    protected String getValue() {
      return value;
    }
  }

}
