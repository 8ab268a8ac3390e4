/*
 * Immutable number-and-name pair for a dimension, with no equality or lookup logic of its own.
 */
package kd.epm.eb.common.model;

public class Dimension {

    private final String number;
    private final String name;

    public Dimension(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
