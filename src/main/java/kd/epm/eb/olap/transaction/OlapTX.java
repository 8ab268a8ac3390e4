package kd.epm.eb.olap.transaction;

/** A transaction over the cube; its cells are rows of the store. */
public class OlapTX {

    public static OlapTXHandle requiredNew(String name) {
        return new OlapTXHandle();
    }
}
