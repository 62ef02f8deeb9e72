/*
 * Holds the signing-server parameters decoded from a JSON response: a list of
 * certification-authority policies and a list of processing templates. importFromAPI reads both
 * top-level arrays and passes each element to a static importFromJSON factory on the matching
 * nested class; elements for which the factory returns null are dropped. CaPolicies parses each
 * optional section in its own try block, so one bad section leaves only that field unset. Every
 * array and map getter replaces a null field with an empty one, so callers never receive null
 * collections.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class with signing parameters of the cloud signature service.
 * <p>
 * Attributes:
 * <ul>
 * <li>caPolicies - to get signing parameters
 *
 * <li>processingTemplates - to get the identifiers and descriptions of
 * processing centers used in the signing service
 * </ul>
 */
public final class DSSSignServerParams extends ApiImportable implements Serializable {
    /**
     * Both arrays stay null until importFromAPI assigns them; the getters return empty arrays in
     * that case.
     */
    protected CaPolicies[] caPolicies;
    protected ProcessingTemplateInfo[] processingTemplates;

    protected DSSSignServerParams() {
    }

    @Override
    protected DSSSignServerParams importFromAPI(final String api) {
        try {
            // Both arrays are required: getJSONArray throws when a key is absent or is not an
            // array, and the catch then marks the import failed. caPolicies is stored before
            // processingTemplates is read, so a response lacking only processingTemplates leaves
            // caPolicies filled while imported is false.
            final JSONObject dssSignParams = new JSONObject(api);

            final List caPoliciesList = new ArrayList();
            final JSONArray caPolicies = dssSignParams.getJSONArray("caPolicies");
            for (int i = 0; i < caPolicies.length(); i++) {
                final CaPolicies cap = CaPolicies.importFromJSON(caPolicies.getJSONObject(i));
                // Entries that fail to parse come back as null and are skipped, so the result can
                // be shorter than the JSON array: three entries of which one fails give an array
                // of length two.
                if (cap != null) {
                    caPoliciesList.add(cap);
                }
            }
            this.caPolicies = new CaPolicies[caPoliciesList.size()];
            caPoliciesList.toArray(this.caPolicies);

            final List ptiList = new ArrayList();
            final JSONArray processingTemplates = dssSignParams.getJSONArray("processingTemplates");
            for (int i = 0; i < processingTemplates.length(); i++) {
                final ProcessingTemplateInfo pti = ProcessingTemplateInfo.importFromJSON(processingTemplates.getJSONObject(i));
                if (pti != null) {
                    ptiList.add(pti);
                }
            }
            this.processingTemplates = new ProcessingTemplateInfo[ptiList.size()];
            ptiList.toArray(this.processingTemplates);

            imported = true;
            return this;
        } catch (Exception e) {
            DssLog.error(getClass().getSimpleName(), "Failed to import Sign Server params", e);
            // Returns this even on failure; callers must rely on the inherited imported flag.
            imported = false;
            return this;
        }
    }

    /**
     * Parameters for applying to different certification centers.
     *
     * @return Application options
     */
    public CaPolicies[] getCaPolicies() {
        // Stores the empty array it creates, so later calls return that same instance.
        if (caPolicies == null) {
            caPolicies = new CaPolicies[0];
        }
        return caPolicies;
    }

    /**
     * Identifiers and descriptions of processing centers used in the signature service
     *
     * @return processing centers
     */
    public ProcessingTemplateInfo[] getProcessingTemplates() {
        if (processingTemplates == null) {
            processingTemplates = new ProcessingTemplateInfo[0];
        }
        return processingTemplates;
    }

    /** Signing parameters for applying to different certification centers */
    public static class CaPolicies implements Serializable {
        protected boolean active;
        protected boolean allowUserMode;
        protected CAType caType;
        /**
         * Raw map from an EKU template key to a String array of its values; getEkuTemplates
         * exposes it with generic types.
         */
        protected HashMap ekuTemplates;
        protected int id;
        protected String name;
        protected SubjectNameComponent[] namePolicy;
        protected boolean snChangesEnable;
        /**
         * Holds only template entries that have name, descriptionUri and templates; stays null
         * when the templates key is absent.
         */
        protected TemplateInfo[] templateInfos;

        private CaPolicies() {
        }

        /**
         * Returns null only when one of the unguarded reads of id, name, active, snChangesEnable
         * or allowUserMode throws. Failures in the later sections are logged, leave their field
         * unset, and the policy is still returned.
         */
        protected static CaPolicies importFromJSON(final JSONObject caPolicy) {
            try {
                final CaPolicies cap = new CaPolicies();

                cap.id = JsonUtils.readInt(caPolicy, "id");
                cap.name = JsonUtils.readString(caPolicy, "name");
                cap.active = JsonUtils.readBoolean(caPolicy, "active");
                cap.snChangesEnable = JsonUtils.readBoolean(caPolicy, "snChangesEnable");
                cap.allowUserMode = JsonUtils.readBoolean(caPolicy, "allowUserMode");

                final String caTypeStr = JsonUtils.readString(caPolicy, "caType");
                try {
                    // Enum.valueOf is case-sensitive and throws on null or on any string that is
                    // not exactly a constant name, so an unrecognised type leaves caType null and
                    // the policy is still kept.
                    cap.caType = CAType.valueOf(caTypeStr);
                } catch (Exception e) {
                    DssLog.info(DSSSignServerParams.class.getSimpleName(), "Failed to recognize CA type: " + e);
                }

                try {
                    // If namePolicy is absent or any element is not a JSON object, the exception
                    // skips the assignment below. namePolicy then stays null, and getNamePolicy
                    // reports an empty policy.
                    final JSONArray namePolicy = caPolicy.getJSONArray("namePolicy");
                    final List npeList = new ArrayList();
                    for (int j = 0; j < namePolicy.length(); j++) {
                        final JSONObject snc = namePolicy.getJSONObject(j);
                        final SubjectNameComponent npe = SubjectNameComponent.importFromJSON(snc);
                        // A component missing its oid or name comes back null and is left out, so
                        // the array holds only the components that parsed.
                        if (npe != null) {
                            npeList.add(npe);
                        } else {
                            DssLog.error(DSSSignServerParams.class.getSimpleName(), "Failed to import SubjectNameComponent from " + snc.toString());
                        }
                    }
                    cap.namePolicy = new SubjectNameComponent[npeList.size()];
                    npeList.toArray(cap.namePolicy);
                } catch (Exception e) {
                    DssLog.info(DSSSignServerParams.class.getSimpleName(), "Failed to import subject name components: " + e);
                }

                try {
                    // The map is created before parsing, so an error partway through keeps the
                    // keys already added instead of leaving the field null. Example:
                    // {"a":["p","q"]} becomes key a mapped to a two-element array.
                    cap.ekuTemplates = new HashMap();
                    // If the key is absent or holds JSON null, the map stays empty.
                    if (caPolicy.has("ekuTemplates") && !caPolicy.isNull("ekuTemplates")) {
                        final JSONObject ekuTemplates = caPolicy.getJSONObject("ekuTemplates");
                        final Iterator keys = ekuTemplates.keys();
                        while (keys.hasNext()) {
                            final String key = (String)keys.next();
                            final JSONArray specificEkuTemplates = ekuTemplates.getJSONArray(key);
                            final String[] values = new String[specificEkuTemplates.length()];
                            for (int i = 0; i < specificEkuTemplates.length(); i++) {
                                values[i] = specificEkuTemplates.getString(i);
                            }
                            cap.ekuTemplates.put(key, values);
                        }
                    }
                } catch (Exception e) {
                    DssLog.info(DSSSignServerParams.class.getSimpleName(), "Failed to import ekuTemplates: " + e);
                }

                try {
                    // If templates is absent or null, templateInfos stays null, and
                    // getTemplateInfos turns that into an empty array.
                    if (caPolicy.has("templates") && !caPolicy.isNull("templates")) {
                        final JSONArray templates = caPolicy.getJSONArray("templates");
                        final ArrayList tiList = new ArrayList();
                        for (int i = 0; i < templates.length(); i++) {
                            final JSONObject t = templates.getJSONObject(i);
                            final TemplateInfo ti = new TemplateInfo();
                            if (t.has("name") && !t.isNull("name")) {
                                ti.name = t.getString("name");
                            }
                            if (t.has("descriptionUri") && !t.isNull("descriptionUri")) {
                                ti.descriptionUri = t.getString("descriptionUri");
                            }
                            // An empty inner templates array still gives a non-null zero-length
                            // array, so that entry passes the completeness check below.
                            if (t.has("templates") && !t.isNull("templates")) {
                                final ArrayList templateNames = new ArrayList();
                                final JSONArray templateNamesArray = t.getJSONArray("templates");
                                for (int j = 0; j < templateNamesArray.length(); j++) {
                                    templateNames.add(templateNamesArray.getString(j));
                                }
                                ti.templates = new String[templateNames.size()];
                                templateNames.toArray(ti.templates);
                            }
                            // Only complete entries are kept. An entry with a name and templates
                            // but no descriptionUri is dropped without logging.
                            if ((ti.name != null) && (ti.descriptionUri != null) && (ti.templates != null)) {
                                tiList.add(ti);
                            }
                        }
                        cap.templateInfos = new TemplateInfo[tiList.size()];
                        tiList.toArray(cap.templateInfos);
                    }
                } catch (Exception e) {
                    // An error here, such as an element that is not an object, discards the whole
                    // list, because templateInfos is assigned only after the loop finishes.
                    DssLog.error(DSSSignServerParams.class.getSimpleName(), "Failed to import templates", e);
                }

                return cap;
            } catch (Exception e) {
                // importFromAPI skips this null, so one malformed policy does not fail the whole
                // import.
                DssLog.error(DSSSignServerParams.class.getSimpleName(), "Failed to import CA policy", e);
                return null;
            }
        }

        /**
         * Returns the EKU templates
         */
        public HashMap<String, String[]> getEkuTemplates() {
            // Returns the live field, so changes a caller makes to the map show through this
            // policy.
            if (ekuTemplates == null) {
                ekuTemplates = new HashMap();
            }
            return ekuTemplates;
        }

        /**
         * Returns the type of certification center, ZalteVioCA15Enroll or ZalteVioCA20Enroll
         * or DSSOutOfBandEnroll
         */
        public CAType getCaType() {
            return caType;
        }

        /**
         * Returns the ID of the CA policy
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the name of the CA policy
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the policy of the signing Subject Name
         */
        public SubjectNameComponent[] getNamePolicy() {
            if (namePolicy == null) {
                namePolicy = new SubjectNameComponent[0];
            }
            return namePolicy;
        }

        /**
         * Returns extended information about templates.
         */
        public TemplateInfo[] getTemplateInfos() {
            if (templateInfos == null) {
                templateInfos = new TemplateInfo[0];
            }
            return templateInfos;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isAllowUserMode() {
            return allowUserMode;
        }

        public boolean isSnChangesEnable() {
            return snChangesEnable;
        }

        /**
         * Constant names must match the caType strings exactly, because importFromJSON maps them
         * with valueOf.
         */
        public enum CAType {
            ZalteVioCA15Enroll, ZalteVioCA20Enroll, DSSOutOfBandEnroll
        }
    }

    /**
     * Describes the component configuration from the policy of the signing Subject Name
     */
    public final static class SubjectNameComponent implements Serializable {
        protected boolean isRequired;
        protected String name;
        protected int order;
        protected String oid;
        protected String stringIdentifier;
        protected String value;

        private SubjectNameComponent() {
        }

        /**
         * oid and name are read with getString, which throws when the key is missing, so both are
         * mandatory; the other four fields go through JsonUtils.
         */
        protected static SubjectNameComponent importFromJSON(final JSONObject snc) {
            try {
                final SubjectNameComponent npe = new SubjectNameComponent();

                npe.isRequired = JsonUtils.readBoolean(snc, "isRequired");
                npe.order = JsonUtils.readInt(snc, "order");
                npe.oid = snc.getString("oid");
                npe.name = snc.getString("name");
                npe.value = JsonUtils.readString(snc, "value");
                npe.stringIdentifier = JsonUtils.readString(snc, "stringIdentifier");

                return npe;
            } catch (Exception e) {
                // Returns null after logging; CaPolicies.importFromJSON then logs the offending
                // JSON and drops the component.
                DssLog.error(DSSSignServerParams.class.getSimpleName(), "Failed to import subject name component", e);
                return null;
            }
        }

        /**
         * Returns the component name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the component oid
         */
        public String getOid() {
            return oid;
        }

        /**
         * Returns the order of the component in the Subject Name
         */
        public int getOrder() {
            return order;
        }

        /**
         * Returns the component string identifier
         */
        public String getStringIdentifier() {
            return stringIdentifier;
        }

        /**
         * Returns the component value
         */
        public String getValue() {
            return value;
        }

        /**
         * Returns whether the component is required
         */
        public boolean isRequired() {
            return isRequired;
        }
    }

    /** Identifiers and descriptions of processing centers used in the signature service */
    public final static class ProcessingTemplateInfo implements Serializable {
        protected String description;
        protected int id;

        private ProcessingTemplateInfo() {
        }

        /**
         * Returns null only if reading id or description throws; importFromAPI then leaves the
         * entry out.
         */
        protected static ProcessingTemplateInfo importFromJSON(final JSONObject pti) {
            try {
                final ProcessingTemplateInfo npe = new ProcessingTemplateInfo();

                npe.id = JsonUtils.readInt(pti, "id");
                npe.description = JsonUtils.readString(pti, "description");

                return npe;
            } catch (Exception e) {
                DssLog.error(DSSSignServerParams.class.getSimpleName(), "Failed to import processing temple info", e);
                return null;
            }
        }

        /**
         * Returns the description of the processing center
         */
        public String getDescription() {
            return description;
        }

        /**
         * Returns processing templates ID
         */
        public int getId() {
            return id;
        }
    }

    /**
     * Applying to a specific certification center
     */
    public static class TemplateInfo implements Serializable {
        /**
         * CaPolicies.importFromJSON sets all three fields directly and keeps an instance only when
         * all three are non-null.
         */
        protected String descriptionUri;
        protected String name;
        protected String[] templates;

        /**
         * Private, but still callable from CaPolicies.importFromJSON, because nested classes share
         * private access within the enclosing class.
         */
        private TemplateInfo() {
        }

        public String getDescriptionUri() {
            return descriptionUri;
        }

        public String getName() {
            return name;
        }

        public String[] getTemplates() {
            // Uses the same lazy empty-array substitution as the other getters, although instances
            // parsed by CaPolicies already hold a non-null array.
            if (templates == null) {
                templates = new String[0];
            }
            return templates;
        }
    }
}
