// Stands in for the host platform: users are rows of bos_user {id, mainorg}.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = MemoryStore.get("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg");
    }
}
