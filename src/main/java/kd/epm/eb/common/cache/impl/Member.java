/*
 * Holds the immutable id and name of a dimension member, as Dimension.getMember builds it from an
 * epm_member row.
 */
package kd.epm.eb.common.cache.impl;

public class Member {

    private final Long id;
    private final String name;

    public Member(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
