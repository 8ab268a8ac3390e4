package kd.epm.eb.common.adjust;

/** The kind of adjustment bill: the classic expense bill or the business-model (overall) bill. */
public enum AdjustBillEnum {
    EXPENSE, OVERALL
}
