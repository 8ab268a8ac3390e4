package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;

/** The steps of an analysis-report function; each takes members of one dimension, as a parameter or in a function. */
public class StepDataContainer {

    private List<StepData> steps = new ArrayList<>();

    public List<StepData> getSteps() {
        return steps;
    }

    public static class StepData {
        /** "param" or "function". */
        private String steptype;
        private String dimnumber;
        private List<MemberCondition> members = new ArrayList<>();

        public String getSteptype() {
            return steptype;
        }

        public void setSteptype(String steptype) {
            this.steptype = steptype;
        }

        public String getDimnumber() {
            return dimnumber;
        }

        public void setDimnumber(String dimnumber) {
            this.dimnumber = dimnumber;
        }

        public List<MemberCondition> getMembers() {
            return members;
        }
    }
}
