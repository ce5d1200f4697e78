/*
 * Adjusts the automatic backflush quantity for the last completion against a work-order entry, so
 * that the issued total reaches the demand exactly. A per-thread list holds the batch's backflush
 * parameters in their original order. It must be set through setSrcBillAutoBFHolderData before
 * excuteAuto runs and cleared afterwards. excuteAuto reads it to tell whether a later source entry
 * in the same batch shares the same order entry.
 */
package kd.scmc.im.business.mdc.backflush;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.ThreadLocals;

/**
 * 倒冲尾差处理：工单分录最后一次完工倒冲时，按剩余需求数量倒冲，避免舍入产生尾差。
 */
public class TailDiffBackFlushHelper {
    /** 本批次自动倒冲参数(按原始顺序) */
    private static final ThreadLocal<List<Map<String, Object>>> SRC_BILL_AUTO_BF_HOLDER =
        ThreadLocals.create(() -> new ArrayList<>());

    public static void setSrcBillAutoBFHolderData(List<Map<String, Object>> bfParam) {
        // Null is stored as an empty list, so the lookup then finds no later entry.
        SRC_BILL_AUTO_BF_HOLDER.set(bfParam == null ? new ArrayList<>() : bfParam);
    }

    public static void clearSrcBillAutoBFHolderData() {
        // Call this after the batch so the list does not stay on a reused thread.
        SRC_BILL_AUTO_BF_HOLDER.remove();
    }

    /**
     * 通过判断且按比例倒冲的组件：本次完工数量加上组件已实发数量折算的套数(按数量精度四舍五入)达到工单基本数量，且本批次之后
     * 没有同一工单分录的来源分录时，倒冲数量取剩余需求数量(需求数量 - 已实发数量)。
     */
    public static void excuteAuto(Map<String, Object> judgeResult, Map<String, Object> judgeParam,
        Map<String, Object> backFlushBillParam) {
        DynamicObject stockEntry = (DynamicObject)judgeParam.get("mftstockEntryObj");
        if (!Boolean.TRUE.equals(judgeResult.get("isPass")) || "B".equals(stockEntry.getString("qtytype"))) {
            return;
        }
        BigDecimal accQty = (BigDecimal)judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal)judgeParam.get("baseQty");
        BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
        BigDecimal actissueqty = stockEntry.getBigDecimal("actissueqty");
        // Non-positive demand is skipped before it can be used as a divisor. When a later entry in
        // the batch shares the order entry, the current one is not the last and is not adjusted.
        if (demandqty.signum() <= 0 || isFollowedBySameOrderEntry(backFlushBillParam)) {
            return;
        }
        // Example: actissueqty 30, baseQty 100 and demandqty 200 give issuedSets 15. With accQty
        // 85, 85 + 15 reaches 100, so remain 170 becomes qualitydefault.
        BigDecimal issuedSets = actissueqty.multiply(baseQty)
            .divide(demandqty, Math.max(accQty.scale(), baseQty.scale()), RoundingMode.HALF_UP);
        BigDecimal remain = demandqty.subtract(actissueqty);
        if (accQty.add(issuedSets).compareTo(baseQty) >= 0 && remain.signum() > 0) {
            judgeResult.put("qualitydefault", remain);
        }
    }

    /** 本批次中当前来源分录之后是否还有同一工单分录的来源分录 */
    private static boolean isFollowedBySameOrderEntry(Map<String, Object> backFlushBillParam) {
        String entryId = String.valueOf(backFlushBillParam.get("entryid"));
        String orderEntryId = String.valueOf(backFlushBillParam.get("orderentryid"));
        boolean after = false;
        for (Map<String, Object> objInfo : SRC_BILL_AUTO_BF_HOLDER.get()) {
            Map<Object, Map<String, Object>> entries = (Map<Object, Map<String, Object>>)objInfo.get("billentry");
            for (Map.Entry<Object, Map<String, Object>> entry : entries.entrySet()) {
                if (after && orderEntryId.equals(String.valueOf(entry.getValue().get("orderentryid")))) {
                    return true;
                }
                // The flag turns on only after the current entry has been passed and stays on
                // across later bills, so only entries after it are compared.
                after |= entryId.equals(String.valueOf(entry.getKey()));
            }
        }
        return false;
    }
}
