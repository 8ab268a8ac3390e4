// Stands in for the host platform: the operation pipeline that runs an entity operation's plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.OperationMeta;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return executeOperate(operationKey, entityNumber, BusinessDataServiceHelper.load(pks, type), option);
    }

    /** The bills as the user has them on the form, which need not be stored yet. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        OperationMeta meta = EntityMetadataCache.getDataEntityType(entityNumber).getOperations().get(operationKey);
        if (meta == null) {
            return fail(result, "No operation " + operationKey + " on " + entityNumber);
        }
        try {
            return execute(operationKey, entityNumber, bills, option == null ? OperateOption.create() : option, meta, result);
        } catch (RuntimeException e) {
            return fail(result, e.getMessage());
        }
    }

    private static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option,
                                           OperationMeta meta, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        validatorArgs.setDataEntities(bills);
        for (String name : meta.validators) {
            validatorArgs.addValidator((AbstractValidator) create(name));
        }
        for (String name : meta.plugins) {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) create(name);
            plugIn.initialize(option, result);
            // The field keys plug-ins add here are never read, because the bills come loaded
            // whole; the platform loads only the operation's fields plus the ones added in
            // onPreparePropertys.
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            plugIn.onAddValidators(validatorArgs);
            plugIns.add(plugIn);
        }

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            valid.add(new ExtendedDataEntity(bills[i], i, 0));
        }
        ValidateContext context = new ValidateContext();
        Set<Integer> errorIndexes = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setEntityKey(entityNumber);
            validator.setOperateKey(operationKey);
            validator.setOption(option);
            validator.setValidateContext(context);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (ValidationErrorInfo error : validator.getErrorInfos()) {
                result.addErrorInfo(error);
                errorIndexes.add(error.getDataEntityIndex());
                if (error.getPkValue() != null) {
                    context.getValidateResults().getErrorPkIds().add(error.getPkValue());
                }
            }
            valid.removeIf(bill -> errorIndexes.contains(bill.getDataEntityIndex()));
        }

        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return fail(result, before.getCancelMessage());
            }
        }
        DynamicObject[] dataEntities = before.getDataEntities();
        if (dataEntities.length == 0) {
            result.setSuccess(false);
            return result;
        }

        for (DynamicObject bill : dataEntities) {
            MemoryStore.assignIds(bill);
        }
        // The whole store is snapshotted and restored on a runtime exception, in place of the
        // database transaction the platform opens around these events.
        Object snapshot = MemoryStore.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(begin);
            }
            dataEntities = begin.getDataEntities();
            if (!begin.isCancelOperation()) {
                builtInAction(meta, entityNumber, dataEntities);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            MemoryStore.restore(snapshot);
            RollbackOperationArgs rollback = new RollbackOperationArgs(operationKey, dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.rollbackOperation(rollback);
            }
            throw e;
        }

        AfterOperationArgs after = new AfterOperationArgs(operationKey, dataEntities);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(after);
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    private static void builtInAction(OperationMeta meta, String entityNumber, DynamicObject[] bills) {
        switch (meta.type) {
            case "save":
            case "submit":
            case "audit":
                for (DynamicObject bill : bills) {
                    for (Map.Entry<String, Object> field : meta.set.entrySet()) {
                        bill.set(field.getKey(), field.getValue());
                    }
                    MemoryStore.save(entityNumber, bill);
                }
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    MemoryStore.delete(entityNumber, bill.getPkValue());
                }
                break;
            default:
                break;
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(message);
        result.addErrorInfo(info);
        result.setMessage(message);
        result.setSuccess(false);
        return result;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
