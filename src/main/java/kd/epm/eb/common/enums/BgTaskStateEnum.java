/*
 * Gives each report process state its stored code, from 1 for INCOMPLETE up to 4 for COMPLETED.
 */
package kd.epm.eb.common.enums;

/** 报表过程状态，存于 eb_reportprocess.status */
public enum BgTaskStateEnum {
    INCOMPLETE("1"), TEMPSAVE("2"), UNDERWAY("3"), COMPLETED("4");

    private final String number;

    BgTaskStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
