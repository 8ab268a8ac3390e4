/*
 * Value object naming which model, dataset, dimension and members a resource refers to, with all
 * fields final. Every public constructor funnels into the private one. A single member id is
 * wrapped into a one-element set, and constructors that omit a member type use MEMBER. The private
 * constructor copies the ids into a LinkedHashSet, which keeps the caller's order. Only the
 * member-to-view map stays open for filling after construction, through its getter.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/** The quote of a dataset, a dimension or members of one dimension by a resource (a record). */
public class MemberQuoteDao implements Serializable {

    private final Long modelId;
    private final Long datasetId;
    private final Long dimensionId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberType;
    private final MemberQuoteResourceEnum resourceType;
    private final Long resourceId;
    private final Map<Long, Long> memberViewMap = new HashMap<>();

    /**
     * This is the only public constructor that takes an explicit member type. The id becomes a
     * singleton set, so a null id yields a set holding one null.
     */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberTypeEnum memberType,
                          MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, datasetId, dimensionId, Collections.singleton(memberId), memberType, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId,
                          MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberId, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds,
                          MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberIds, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    private MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds, MemberTypeEnum memberType,
                           MemberQuoteResourceEnum resourceType, Long resourceId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        // Copying here means later changes to the caller's set do not reach this object, though
        // the returned set itself can still be modified.
        this.memberIds = new LinkedHashSet<>(memberIds);
        this.memberType = memberType;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public MemberQuoteResourceEnum getResourceType() {
        return resourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }

    /** Member id -> the view the member was picked in. */
    public Map<Long, Long> getMemberViewMap() {
        // Starts empty and is returned as the live map, so callers record views by putting entries
        // into it directly.
        return memberViewMap;
    }
}
