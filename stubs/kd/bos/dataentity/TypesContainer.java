// Stands in for the host platform: creates an instance of a type.
package kd.bos.dataentity;

public final class TypesContainer {

    private TypesContainer() {
    }

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }
}
