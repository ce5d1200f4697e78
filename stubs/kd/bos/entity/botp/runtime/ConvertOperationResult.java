/* Stand-in for the kd.bos host platform: the result of a push, holding the target bills built in memory. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> targets() {
        return targets;
    }

    /** The target bills, with their references loaded by the given reader, as a list the caller may change. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader,
        MainEntityType targetType) {
        refLoader.accept(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
