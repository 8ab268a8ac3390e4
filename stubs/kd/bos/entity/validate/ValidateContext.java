// Stands in for the host platform: what the validators of one run share, the bills already in error.
package kd.bos.entity.validate;

import java.util.LinkedHashSet;
import java.util.Set;

public class ValidateContext {

    private final ValidateResults validateResults = new ValidateResults();

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public static class ValidateResults {

        private final Set<Object> errorPkIds = new LinkedHashSet<>();

        public Set<Object> getErrorPkIds() {
            return errorPkIds;
        }
    }
}
