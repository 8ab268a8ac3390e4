package kd.epm.eb.common.enums.memberQuote;

/** The kind of record that quotes model members. */
public enum MemberQuoteResourceEnum {
    ApplyTemplate, IntegrationScheme, IntegrationOut, AnalyseRptFunction, ApplyBill
}
