package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Dimension {

    private final Long modelId;
    private final Long id;
    private final String number;

    public Dimension(Long modelId, Long id, String number) {
        this.modelId = modelId;
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The member of this dimension with the number; a member kept for a view is found only in that view. */
    public Member getMember(long viewId, String memberNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", id).and("number", "=", memberNumber);
        for (DynamicObject row : BusinessDataServiceHelper.load("epm_member", "id,name,view", filter.toArray())) {
            long view = row.getLong("view");
            if (view == 0L || view == viewId) {
                return new Member(row.getLong("id"), row.getString("name"));
            }
        }
        return null;
    }

    /** The number of the dimension's None member: its short number (epm_dimension.shortnumber) followed by None. */
    public String getNoneNumber() {
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(id, "epm_dimension");
        return (dim == null ? number : dim.getString("shortnumber")) + "None";
    }
}
