/*
 * Implements the auto-backflush extension point with two hooks a test can observe. One trims the
 * pick bills before they are saved, and the other returns a marker built from the backflush
 * parameters; neither reads the other arguments.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt;

/** An extension a test installs: keeps only the first row of each pick bill, and answers "ext:" and the entry. */
public class TestBackFlushExt implements IAutoBackFlushExt {
    @Override
    public void beforeSaveHandTargetExt(DynamicObject mftStock, List<DynamicObject> targetBillObjs,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam) {
        for (DynamicObject bill : targetBillObjs) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
            // Each target bill needs at least one row here, since subList(1, 0) on an empty entry
            // throws.
            rows.subList(1, rows.size()).clear();
        }
    }

    @Override
    public String afterHandleMftProorder(DynamicObject mftStock, List<DynamicObject> needPushList,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam, StringBuilder execErrorMsg,
        OperationResult saveResult, OperationResult submitResult, OperationResult auditResult) {
        // A missing entryid still yields a marker, as "ext:null;".
        return "ext:" + backFlushBillParam.get("entryid") + ";";
    }
}
