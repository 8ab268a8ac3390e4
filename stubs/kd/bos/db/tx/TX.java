// Stands in for the host platform: transactions over the in-memory store (which also holds the cube's cells).
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
