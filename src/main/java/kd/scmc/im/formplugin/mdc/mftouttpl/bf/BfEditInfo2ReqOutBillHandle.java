/*
 * Walks the given pick bills in place, setting the bill flags once per bill and the entry fields
 * row by row. The auto-match flag is worked out per bill, so one entry without a warehouse marks
 * the whole bill, and a bill with no entries gets false.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.bf;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 倒冲领料单字段处理：补充下推未携带的字段值。
 */
public class BfEditInfo2ReqOutBillHandle {
    /**
     * 非冲销单据；分录剩余可退基本数量等于基本数量；有分录未指定仓库时按自动匹配库存处理。
     */
    public void handle4AutoBf(List<DynamicObject> bills, Map<String, Object> backFlushBillParam) {
        for (DynamicObject bill : bills) {
            bill.set("ischargeoff", Boolean.FALSE);
            bill.set("ischargeoffed", Boolean.FALSE);
            boolean isAutoMatch = false;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                entry.set("remainreturnbaseqty", entry.getBigDecimal("baseqty"));
                isAutoMatch |= entry.getDynamicObject("warehouse") == null;
            }
            bill.set("isautomatch", isAutoMatch);
        }
    }
}
