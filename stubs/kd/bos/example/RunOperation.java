// Stands in for the host platform: runs one operation on a JSON world, as a user does from a bill list.
// Usage: world.json entity operation [pk ...] [--user id] [--var key=value ...]
package kd.bos.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;

public final class RunOperation {

    private RunOperation() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 3) {
            System.err.println("usage: world.json entity operation [pk ...] [--user id] [--var key=value ...]");
            System.exit(2);
        }
        World.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        OperateOption option = OperateOption.create();
        List<Object> pks = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            if ("--user".equals(args[i])) {
                RequestContext.get().setCurrUserId(Long.parseLong(args[++i]));
            } else if ("--var".equals(args[i])) {
                String[] kv = args[++i].split("=", 2);
                option.setVariableValue(kv[0], kv.length > 1 ? kv[1] : "");
            } else {
                pks.add(Long.valueOf(args[i]));
            }
        }
        OperationResult result = run(args[1], args[2], pks.toArray(), option);
        // The product's background work ends before the world is printed.
        EpmThreadPools.CommPools.shutdown();
        EpmThreadPools.CommPools.awaitTermination(1, TimeUnit.MINUTES);
        System.out.println("success: " + result.isSuccess());
        for (OperateInfo info : result.getAllErrorInfo()) {
            System.out.println("message: " + (info.getPkValue() == null ? "" : "[" + info.getPkValue() + "] ") + info.getMessage());
        }
        System.out.println(World.dump());
    }

    /** Runs on the world's "input" bills of the entity where it has them, else on the stored bills of the pks. */
    public static OperationResult run(String entity, String operation, Object[] pks, OperateOption option) {
        List<DynamicObject> input = World.input(entity);
        return input != null
                ? OperationServiceHelper.executeOperate(operation, entity, input.toArray(new DynamicObject[0]), option)
                : OperationServiceHelper.executeOperate(operation, entity, pks, option);
    }
}
