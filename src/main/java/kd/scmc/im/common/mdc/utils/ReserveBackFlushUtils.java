/*
 * Runs reservation for backflush pick bills in three steps. First, proorderAutoReserve appends one
 * row per pick entry to the given reservation bill and saves it; available stock is shared among
 * entries with the same query dimensions. Next, dealErrorMsg reads those rows back into a failure
 * map and a partial map, which StockBackFlushUtils.setReserveErrlog applies to the pick bills.
 * Finally, ModifyReserveRelease links the saved reservation rows to the saved pick bill ids.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.common.mdc.model.BackFlushArg;

/**
 * 生产倒冲预留：按领料单分录生成预留单，并将预留结果反馈到领料单。
 */
public class ReserveBackFlushUtils {
    private static final String IM_MDC_REQRESERVE = "im_mdc_reqreserve";

    /**
     * 预留单按领料单分录逐行生成：分录id、物料、需求基本数量、可预留基本数量(即时库存可用量，同一库存维度的分录依次占用)，然后保存。
     */
    public static OperationResult proorderAutoReserve(List<DynamicObject> bills, DynamicObject reqreserve,
        BackFlushArg backFlushArg) {
        DynamicObjectCollection rows = reqreserve.getDynamicObjectCollection("entryentity");
        // Remaining available base quantity per query key, shared across all bills in this call.
        Map<String, BigDecimal> avbQty = new HashMap<>(16);
        InvRealAccQueryService invReal = new InvRealAccQueryService();
        for (DynamicObject bill : bills) {
            // Overwritten for each bill, so the last bill's org is the one that is saved.
            reqreserve.set("org", bill.get("org"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                Map<String, Object> params = StockBackFlushUtils.getInvQtyParams(entry, bill.getDynamicObject("org"));
                // The JSON data string is the cache key. It includes the units, so entries that
                // differ only in unit are queried separately.
                String key = params.get("data").toString();
                if (!avbQty.containsKey(key)) {
                    List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(params);
                    // No inventory counts as zero available.
                    avbQty.put(key, invQtys.isEmpty() ? BigDecimal.ZERO : (BigDecimal)invQtys.get(0).get("avbbaseqty"));
                }
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                // Example: 50 available and entries of 30 then 40. The first reserves 30, leaving
                // 20; the second reserves 20, leaving 0. A negative available amount reserves 0.
                BigDecimal reserved = baseqty.min(avbQty.get(key)).max(BigDecimal.ZERO);
                avbQty.put(key, avbQty.get(key).subtract(reserved));
                DynamicObject row = rows.addNew();
                row.set("billentryid", entry.getPkValue());
                row.set("material", entry.get("material"));
                row.set("baseqty", baseqty);
                row.set("reservebaseqty", reserved);
            }
        }
        return OperationServiceHelper.executeOperate("save", IM_MDC_REQRESERVE, new DynamicObject[] {reqreserve},
            StockBackFlushUtils.getOperateOption());
    }

    /**
     * 预留结果：未预留的分录记入 reserveErrorMap(分录id -> 提示，保存失败时全部分录记入并带保存信息)，
     * 部分预留的分录记入 partErrorMap(分录id -> 已预留基本数量)。
     */
    public static void dealErrorMsg(String message, DynamicObject reqreserve, Map<Long, String> reserveErrorMap,
        Map<Long, BigDecimal> partErrorMap) {
        // Any non-empty message marks every row as failed, using that message.
        boolean saveFailed = message != null && !message.isEmpty();
        for (DynamicObject row : reqreserve.getDynamicObjectCollection("entryentity")) {
            Long entryId = (Long)row.get("billentryid");
            BigDecimal reserved = row.getBigDecimal("reservebaseqty");
            if (saveFailed) {
                reserveErrorMap.put(entryId, message);
            } else if (reserved.signum() <= 0) {
                reserveErrorMap.put(entryId,
                    ResManager.loadKDString("没有可预留的库存。", "ReserveBackFlushUtils_1", "scmc-mm-mdc", new Object[0]));
            } else if (reserved.compareTo(row.getBigDecimal("baseqty")) < 0) {
                partErrorMap.put(entryId, reserved);
            }
        }
    }

    /** 预留单分录关联已保存的领料单 */
    public static void ModifyReserveRelease(String reserveId, List<Object> savedPickBillIds) {
        DynamicObject[] reserves = BusinessDataServiceHelper.load(IM_MDC_REQRESERVE, "entryentity",
            new QFilter[] {new QFilter("id", "=", Long.parseLong(reserveId))});
        DynamicObject[] picks = BusinessDataServiceHelper.load("im_mdc_mftproorder", "billentry",
            new QFilter[] {new QFilter("id", "in", savedPickBillIds)});
        Map<Object, Object> billIdByEntry = new HashMap<>(16);
        for (DynamicObject pick : picks) {
            // Maps pick entry id to pick bill id.
            pick.getDynamicObjectCollection("billentry").forEach(entry -> billIdByEntry.put(entry.getPkValue(), pick.getPkValue()));
        }
        for (DynamicObject reserve : reserves) {
            for (DynamicObject row : reserve.getDynamicObjectCollection("entryentity")) {
                // Rows whose entry is not in a saved pick bill get a null billid.
                row.set("billid", billIdByEntry.get(row.get("billentryid")));
            }
        }
        SaveServiceHelper.update(reserves);
    }
}
