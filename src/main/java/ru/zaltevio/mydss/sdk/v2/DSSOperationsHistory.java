/*
 * Turns a JSON operations-history answer into a page of audit records. importFromAPI reads
 * totalCount and bookmark, then walks the "records" array and builds one AuditRecord per entry.
 * Each AuditRecord turns its optional "parameters" object into a Parameters holder, which parses
 * the "ssProcessedDocs" string as a JSON array of DocumentInfo entries. Failures are logged and
 * absorbed at each level, so a bad nested value loses only part of the data, and the imported flag
 * reflects whether the top-level fields could be read.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Provides smartphone user operations list.
 *
 */
public final class DSSOperationsHistory extends ApiImportable implements Serializable {
    /**
     * Read with getInt, so a missing or non-numeric "totalCount" throws, the outer catch marks the
     * import failed, and no records are read.
     */
    protected int totalCount;
    protected int bookmark;
    /**
     * Filled in the order the answer lists the records; listRecords hands out this same list, so
     * changes made by callers show up here.
     */
    protected final List records = new ArrayList();

    protected DSSOperationsHistory() {}

    /**
     * Uses opt defaults: a missing id, operationCode or date becomes 0 and missing text becomes
     * "". Records added this way never carry parameters.
     */
    protected void addRecordFromJson(JSONObject node)
    {
        int id = node.optInt("id", 0);
        int operationCode = node.optInt("operationCode", 0);
        long date = node.optLong("date", 0);
        String text = node.optString("text", "");
        records.add(new AuditRecord(id, operationCode, text, date, null));
    }

    @Override
    protected DSSOperationsHistory importFromAPI(String jsonAnswer) {
        try
        {
            JSONObject node = new JSONObject(jsonAnswer);
            totalCount = node.getInt("totalCount");
            bookmark = JsonUtils.readInt(node, "bookmark");

            // A missing or JSON-null "records" leaves the list empty but still counts as a
            // successful import.
            if (node.has("records") && !node.isNull("records")) {
                // Any exception while reading item i stops the loop, but records already added are
                // kept and imported is still set. For example, if the third of five entries is
                // malformed, two records remain.
                try {
                    JSONArray jsonArray = node.getJSONArray("records");
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        int id = JsonUtils.readInt(jsonObj, "id");
                        int operationCode = JsonUtils.readInt(jsonObj, "operationCode");
                        String text = JsonUtils.readString(jsonObj, "text");
                        long date = JsonUtils.readLong(jsonObj, "date");
                        JSONObject parameters = JsonUtils.readJsonObject(jsonObj, "parameters");
                        records.add(
                            new AuditRecord(id, operationCode, text, date, parameters)
                        );
                    }
                } catch (Exception e) {
                    DssLog.error(TAG, "Failed to import records", e);
                }
            }

            this.imported = true;
        } catch (Exception e) {
            DssLog.error(TAG, "Caught exception while importing operations history", e);
            this.imported = false;
        }
        return this;
    }

    public int getBookmark() {
        return bookmark;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<AuditRecord> listRecords() {
        return records;
    }

    public static class AuditRecord implements Serializable
    {
        protected final int id;
        protected final int operationCode;
        protected final String text;
        protected final long date;
        protected Parameters parameters;


        /**
         * When parameters is null the field stays null, so getParameters returns null for that
         * record.
         */
        protected AuditRecord(int id, int operationCode, String text, long date, JSONObject parameters)
        {
            this.id = id;
            this.operationCode = operationCode;
            this.text = text;
            this.date = date;

            if (null != parameters) {
                JSONArray infosArray;
                // The document list arrives as a string that holds JSON, so it is parsed a second
                // time here. A null string or unparseable text gives an empty array, so Parameters
                // is still built with its three id fields.
                String documentsInfoJson = JsonUtils.readString(parameters, "ssProcessedDocs");
                if (null != documentsInfoJson) {
                    try {
                        infosArray = new JSONArray(documentsInfoJson);
                    } catch (JSONException e) {
                        DssLog.error(TAG, "Cannot parse ssProcessedDocs", e);
                        infosArray = new JSONArray();
                    }
                } else {
                    infosArray = new JSONArray();
                }
                this.parameters = new Parameters(
                        JsonUtils.readString(parameters, "idpTransactionId"),
                        JsonUtils.readString(parameters, "ssOperationID"),
                        JsonUtils.readString(parameters, "certificateID"),
                        infosArray
                );
            }
        }


        public long getDate() {
            return date;
        }
        public int getId() {
            return id;
        }
        public int getOperationCode() {
            return operationCode;
        }
        public Parameters getParameters() {
            return parameters;
        }
        public String getText() {
            return text;
        }
    }

    public static class DocumentInfo implements Serializable
    {
        private final String contentId;
        private final String contentName;
        private final String originalContentId;
        private final String originalContentName;

        public DocumentInfo(String contentId, String contentName, String originalContentId, String originalContentName)
        {
            this.contentId = contentId;
            this.contentName = contentName;
            this.originalContentId = originalContentId;
            this.originalContentName = originalContentName;
        }

        public String getContentId() {
            return contentId;
        }

        public String getContentName() {
            return contentName;
        }

        public String getOriginalContentId() {
            return originalContentId;
        }

        public String getOriginalContentName() {
            return originalContentName;
        }
    }

    public static class Parameters implements Serializable
    {
        private final String transactionId;
        private final String operationId;
        private final String certificateId;
        /**
         * Holds one DocumentInfo per readable entry, in array order; the getter returns this same
         * list.
         */
        private final List documentInfos = new ArrayList();

        protected Parameters(String transactionId, String operationId, String certificateId, JSONArray infosArray) {
            this.transactionId = transactionId;
            this.operationId = operationId;
            this.certificateId = certificateId;
            if (null != infosArray) {
                for (int i = 0; i < infosArray.length(); i++) {
                    // The try sits inside the loop, so an entry that throws JSONException is
                    // logged and skipped while the remaining entries are still read.
                    try {
                        JSONObject jsonInfoObj = infosArray.getJSONObject(i);
                        // Maps RefId and ContentInfo to the content id and name, and OriginalRefId
                        // and OriginalContentInfo to the original id and name.
                        documentInfos.add(new DocumentInfo(
                                JsonUtils.readString(jsonInfoObj, "RefId"),
                                JsonUtils.readString(jsonInfoObj, "ContentInfo"),
                                JsonUtils.readString(jsonInfoObj, "OriginalRefId"),
                                JsonUtils.readString(jsonInfoObj, "OriginalContentInfo")
                        ));
                    } catch (JSONException e) {
                        DssLog.error(TAG, "Cannot parse documentInfo", e);
                    }
                }
            }
        }

        public String getCertificateID() {
            return certificateId;
        }

        public List<DocumentInfo> getDocumentInfo() {
            return documentInfos;
        }

        public String getOperationID() {
            return operationId;
        }

        public String getTransactionId() {
            return transactionId;
        }
    }

    /**
     * Shared by the outer class and its nested classes for every log call in this file.
     */
    private static final String TAG = "DSSOperationsHistory";
}
