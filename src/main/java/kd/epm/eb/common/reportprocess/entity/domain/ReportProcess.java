package kd.epm.eb.common.reportprocess.entity.domain;

/** 报表过程 eb_reportprocess */
public class ReportProcess {
}
