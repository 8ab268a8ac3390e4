package kd.epm.eb.common.cache.impl;

public class Model {

    private final Long id;
    private final String number;
    private final String name;

    public Model(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
