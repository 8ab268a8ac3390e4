package kd.epm.eb.opplugin.quote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/** A save that records the model members its records quote; subclasses build the quotes and call saveQuote. */
public abstract class AbstractSaveQuoteOp extends AbstractOperationServicePlugIn {

    protected abstract void saveMemberQuote(DynamicObject[] objects);

    protected void saveQuote(List<MemberQuoteDao> quotes) {
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
    }
}
