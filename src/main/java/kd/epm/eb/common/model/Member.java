/*
 * Immutable member number and name; toString yields only the number, so string concatenation and
 * logging show the number.
 */
package kd.epm.eb.common.model;

public class Member {

    private final String number;
    private final String name;

    public Member(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return number;
    }
}
