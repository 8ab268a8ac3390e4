/*
 * An immutable grouping key of five ids that buckets bills by model, scheme, year, version and
 * data type; equals and hashCode both cover all five, so it works as a HashMap key.
 */
package kd.epm.eb.common.applybill;

import java.util.Objects;

/** Bills of one model, scheme, year, version and data type. */
public class SchemeAssignDimGroup {

    private final Long modelId;
    /**
     * The scheme id takes part in equals and hashCode, yet no getter exposes it.
     */
    private final Long schemeId;
    private final Long yearId;
    private final Long versionId;
    private final Long dataTypeId;

    public SchemeAssignDimGroup(Long modelId, Long schemeId, Long yearId, Long versionId, Long dataTypeId) {
        this.modelId = modelId;
        this.schemeId = schemeId;
        this.yearId = yearId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SchemeAssignDimGroup)) {
            return false;
        }
        SchemeAssignDimGroup g = (SchemeAssignDimGroup) o;
        // Objects.equals treats two null ids as equal, so groups that lack the same ids fall into
        // one bucket.
        return Objects.equals(modelId, g.modelId) && Objects.equals(schemeId, g.schemeId) && Objects.equals(yearId, g.yearId)
                && Objects.equals(versionId, g.versionId) && Objects.equals(dataTypeId, g.dataTypeId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal groups always land in the same
        // hash bucket.
        return Objects.hash(modelId, schemeId, yearId, versionId, dataTypeId);
    }
}
