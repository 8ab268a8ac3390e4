package kd.epm.eb.common.enums;

/** The system dimensions of a model; the number of each is its name. */
public enum SysDimensionEnum {
    Entity, Account, Period, BudgetPeriod, Year, Version, Currency, DataType, ChangeType, AuditTrail, InternalCompany, Metric;

    public String getNumber() {
        return name();
    }
}
