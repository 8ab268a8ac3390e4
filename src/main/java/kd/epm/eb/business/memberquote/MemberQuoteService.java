/*
 * Replaces stored member quotes in two passes: it first deletes the rows of each quote's resource,
 * then builds one row per member id across all quotes and saves them in one call.
 */
package kd.epm.eb.business.memberquote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * Keeps member quotes as rows of eb_memberquote, one per quoted member (model, dataset, dimension, member, view,
 * membertype, resourcetype, resource). A save replaces the earlier quotes of every resource it is given quotes of.
 */
public class MemberQuoteService {

    private static final String ENTITY = "eb_memberquote";

    public void save(List<MemberQuoteDao> quotes) {
        // All deletes run before any insert, so two quotes of the same resource both keep their
        // new rows; deleting inside the insert loop would let the second quote wipe the first. The
        // match is on resource type and id only, so rows of that resource under another model,
        // dataset or dimension are deleted too.
        for (MemberQuoteDao quote : quotes) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("resourcetype", "=", quote.getResourceType().name())
                    .and("resource", "=", quote.getResourceId()).toArray());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (MemberQuoteDao quote : quotes) {
            for (Long memberId : quote.getMemberIds()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", quote.getModelId());
                row.set("dataset", quote.getDatasetId());
                row.set("dimension", quote.getDimensionId());
                row.set("member", memberId);
                // A member absent from the view map is stored with view 0.
                row.set("view", quote.getMemberViewMap().getOrDefault(memberId, 0L));
                row.set("membertype", quote.getMemberType().name());
                row.set("resourcetype", quote.getResourceType().name());
                row.set("resource", quote.getResourceId());
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
