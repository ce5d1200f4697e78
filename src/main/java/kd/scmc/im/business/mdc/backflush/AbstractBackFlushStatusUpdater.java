/*
 * For source bill entries whose linked work-order entry is closed, recomputes the backflush
 * status. Components that are not fully backflushed are treated as not to backflush, and the
 * totalling is left to AutoBackFlushUtils.updateSourceBFStatus. Subclasses supply the source
 * entity, its entry collection and the order entity. Two queries run in order: source entries to
 * their orderentryid, then order entries whose bizstatus is C. The keys argument is not read.
 */
package kd.scmc.im.business.mdc.backflush;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;

/**
 * 来源单据倒冲状态更新：按工单分录关闭情况修正倒冲状态。
 */
public abstract class AbstractBackFlushStatusUpdater {
    /** 工单分录业务状态：已关闭 */
    private static final String CLOSED = "C";

    /** 来源单据实体 */
    protected abstract String getEntityName();

    /** 来源单据分录(其 orderentryid 关联工单分录) */
    protected abstract String getEntryName();

    /** 工单实体 */
    protected abstract String getOrderEntityName();

    /**
     * 工单分录已关闭的来源分录：未全部倒冲(非C、E)的组件视为不倒冲(F)后汇总倒冲状态；只返回这些来源分录。
     */
    public Map<Object, String> getSourceBillStatusWithClose(List<String> keys, Map<Object, Set<String>> billInfo,
        Map<String, String> bfStatus) {
        Map<Object, String> result = new HashMap<>(16);
        // An empty map returns before either query runs.
        if (billInfo.isEmpty()) {
            return result;
        }
        Map<Object, Object> orderEntryBySource = new HashMap<>(16);
        String entryIdField = getEntryName() + ".id";
        for (DynamicObject row : QueryServiceHelper.query(getEntityName(),
            entryIdField + "," + getEntryName() + ".orderentryid as orderentryid",
            new QFilter[] {new QFilter(entryIdField, "in", billInfo.keySet())})) {
            orderEntryBySource.put(row.get(entryIdField), row.get("orderentryid"));
        }
        Set<Object> closedOrderEntries = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(getOrderEntityName(),
            "treeentryentity.id,treeentryentity.bizstatus",
            new QFilter[] {new QFilter("treeentryentity.id", "in", orderEntryBySource.values())})) {
            if (CLOSED.equals(row.getString("treeentryentity.bizstatus"))) {
                closedOrderEntries.add(row.get("treeentryentity.id"));
            }
        }
        Map<Object, Set<String>> closedBillInfo = new HashMap<>(16);
        // This is a copy, so the caller's bfStatus map is left unchanged.
        Map<String, String> closedStatus = new HashMap<>(bfStatus);
        for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
            if (!closedOrderEntries.contains(orderEntryBySource.get(bill.getKey()))) {
                continue;
            }
            closedBillInfo.put(bill.getKey(), bill.getValue());
            for (String key : bill.getValue()) {
                String status = bfStatus.get(key);
                // Example: C and E are kept, while a status such as A, or null for a key missing
                // from bfStatus, becomes F.
                if (!"C".equals(status) && !"E".equals(status)) {
                    closedStatus.put(key, "F");
                }
            }
        }
        // Only bills on closed order entries are passed, so entries on open orders never appear in
        // the result.
        AutoBackFlushUtils.updateSourceBFStatus(result, closedBillInfo, closedStatus);
        return result;
    }
}
