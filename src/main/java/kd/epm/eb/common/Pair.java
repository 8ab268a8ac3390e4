/*
 * An immutable two-value holder that can serve as a map or set key, since equals and hashCode both
 * cover p1 and p2 through Objects.
 */
package kd.epm.eb.common;

import java.util.Objects;

public class Pair<A, B> {

    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public boolean equals(Object o) {
        // Any Pair compares by its values whatever its type arguments; a null argument gives
        // false.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }
}
