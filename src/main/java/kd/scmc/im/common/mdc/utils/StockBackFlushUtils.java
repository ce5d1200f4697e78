/*
 * Shared steps of production backflush. The parameter readers build a BackFlushArg, whose
 * warehouse map, reserve flag, inventory-quantity flag and wait time are read by later steps. The
 * pick-bill adjusters (handleMatchingRule, dealInvRealbalance2 and setReserveErrlog) change the
 * passed bill list and its entries in place, drop empty bills and return user messages. In the
 * first two, allowNegative lets entries in warehouses that allow negative stock skip inventory
 * limits. getUnExistBFInfo totals downstream pick and return rows per key, and getBFBillInfo with
 * getCanBFQty choose which components a source bill backflushes and how much.
 */
package kd.scmc.im.common.mdc.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.ParamServiceHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;

/**
 * 生产倒冲公共方法：参数、已倒冲数量、仓库设置、库存匹配与可用量、预留结果及倒冲状态所需数据。
 */
public class StockBackFlushUtils {
    /** 即时库存余额 */
    private static final String IM_INV_REALBALANCE = "im_inv_realbalance";
    /** 审核后等待即时库存更新的最长时间 */
    private static final long MAX_INV_WAIT_MILLIS = 10000L;

    /** 表单参数(布尔)，未设置时返回null */
    public static Boolean getMftproorderSystem(String formId, String key) {
        // Loads the whole form parameter set on each call.
        Object value = ParamServiceHelper.loadFormParameter(formId).get(key);
        // Any stored value other than "true" in some letter case reads as false.
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    /** 倒冲参数：后续步骤读取的表单参数(execreserve 启用预留，invwaittime 审核后等待即时库存更新毫秒数) */
    public static BackFlushArg getMftproorderSystemArg(String formId) {
        BackFlushArg backFlushArg = new BackFlushArg();
        // Null and false both become "false", so getExecReserveBoolean never returns null.
        backFlushArg.setExecreserve(String.valueOf(Boolean.TRUE.equals(getMftproorderSystem(formId, "execreserve"))));
        Object waitMillis = ParamServiceHelper.loadFormParameter(formId).get("invwaittime");
        // An absent value means 0, so there is no waiting; a non-numeric value throws
        // NumberFormatException.
        backFlushArg.setInvWaitMillis(waitMillis == null ? 0L : Long.parseLong(waitMillis.toString()));
        return backFlushArg;
    }

    /** 组织的倒冲规则参数，未设置时返回null */
    public static Object getBackFlushRule(Long orgId, String stockName, String key) {
        // Loads the org parameter set on each call and returns the raw value for key.
        return ParamServiceHelper.loadOrgParameter(orgId, stockName).get(key);
    }

    /** 删除及回滚使用的操作参数：忽略警告及交互 */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        // Both options are set as the text "true".
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }

    /** 下游单据行的来源单据类型 */
    public static String getSourceBillType(DynamicObject row) {
        // Converts the stored srcbillentity into the type code used in the keys of
        // getUnExistBFInfo.
        return AutoBackFlushUtils.getSourcebillStr(row.getString("billentry.srcbillentity"));
    }

    /** 按 来源单据类型,来源分录id,组件清单分录id 查询下游单据行，返回已倒冲数量 */
    public static Map<String, List<Object>> getUnExistBFInfo(List<String> keys) {
        Map<String, List<DynamicObject>> picks = new HashMap<>(16);
        Map<String, Set<Long>[]> idsByEntity = new HashMap<>(4);
        for (String key : keys) {
            String[] parts = key.split(",");
            // Keys look like "type,srcentryid,mainentryid". Type G queries return orders; every
            // other type queries pick orders. Example: "G,1001,2002" adds 1001 and 2002 to the
            // return-order sets.
            String entityName = "G".equals(parts[0]) ? "im_mdc_mftreturnorder" : "im_mdc_mftproorder";
            Set<Long>[] ids = idsByEntity.computeIfAbsent(entityName, k -> new Set[] {new HashSet<>(), new HashSet<>()});
            ids[0].add(Long.parseLong(parts[1]));
            ids[1].add(Long.parseLong(parts[2]));
        }
        for (Map.Entry<String, Set<Long>[]> entry : idsByEntity.entrySet()) {
            // The two id sets are filtered independently, so a row can pair a source id and a main
            // id from different keys. Such rows build a key that is not in keys and are ignored by
            // the cache overload.
            QFilter filter = new QFilter("billentry.srcbillentryid", "in", entry.getValue()[0]);
            filter.and(new QFilter("billentry.mainbillentryid", "in", entry.getValue()[1]));
            // Reversing bills and bills already reversed are excluded.
            filter.and(new QFilter("ischargeoff", "=", false));
            filter.and(new QFilter("ischargeoffed", "=", false));
            DynamicObjectCollection bills = QueryServiceHelper.query(entry.getKey(),
                "billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty",
                new QFilter[] {filter});
            for (DynamicObject bill : bills) {
                // Rebuilt in the caller's key format. The type code comes from getSourceBillType
                // and must match the codes used in keys.
                String idStr = getSourceBillType(bill) + "," + bill.getString("billentry.srcbillentryid") + ","
                    + bill.getString("billentry.mainbillentryid");
                picks.computeIfAbsent(idStr, k -> new ArrayList<>()).add(bill);
            }
        }
        return getUnExistBFInfo(keys, picks);
    }

    /** 从缓存的下游单据行汇总已倒冲数量：第0位为剩余可退基本数量合计；没有下游单据的键不返回 */
    public static Map<String, List<Object>> getUnExistBFInfo(List<String> keys, Map<String, List<DynamicObject>> cache) {
        Map<String, List<Object>> result = new HashMap<>(16);
        for (String key : keys) {
            List<DynamicObject> rows = cache.get(key);
            // Keys without downstream rows are left out, not set to zero.
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                // Example: rows with 5 and 3 remaining give [8].
                sum = sum.add(row.getBigDecimal("billentry.remainreturnbaseqty"));
            }
            List<Object> list = new ArrayList<>(1);
            list.add(sum);
            result.put(key, list);
        }
        return result;
    }

    /** 仓库设置：仓库id -> [是否允许负库存] */
    public static Map<String, List<Boolean>> queryWareHouseSetUp(List<DynamicObject> bills) {
        Set<Object> warehouseIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // Entries without a warehouse add nothing.
                if (entry.getDynamicObject("warehouse") != null) {
                    warehouseIds.add(entry.getDynamicObject("warehouse").getPkValue());
                }
            }
        }
        Map<String, List<Boolean>> warehouseMap = new HashMap<>(16);
        // With no warehouse ids there is no query, and the map stays empty.
        if (!warehouseIds.isEmpty()) {
            for (DynamicObject warehouse : BusinessDataServiceHelper.load("bd_warehouse", "id,allownegativeinv",
                new QFilter[] {new QFilter("id", "in", warehouseIds)})) {
                warehouseMap.put(String.valueOf(warehouse.getPkValue()),
                    Arrays.asList(warehouse.getBoolean("allownegativeinv")));
            }
        }
        return warehouseMap;
    }

    /** 分录仓库允许负库存时不受库存限制 */
    private static boolean allowNegative(DynamicObject entry, BackFlushArg backFlushArg) {
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        // With no warehouse on the entry or no map, inventory limits apply.
        List<Boolean> setUp = warehouse == null || backFlushArg.getWarehouseMap() == null ? null
            : backFlushArg.getWarehouseMap().get(String.valueOf(warehouse.getPkValue()));
        return setUp != null && Boolean.TRUE.equals(setUp.get(0));
    }

    private static String materialNumber(DynamicObject entry) {
        return entry.getDynamicObject("material").getDynamicObject("masterid").getString("number");
    }

    /**
     * 自动匹配库存：分录取能满足其基本数量的即时库存的仓库及批号(已有仓库时只在该仓库匹配)，没有可匹配库存的分录移除，
     * 无分录的领料单移除；返回被移除分录的提示，全部匹配时返回""。第二个参数为调用方标识，此处不读取。
     */
    public static String handleMatchingRule(List<DynamicObject> bills, String isCheck, Object arg1, Object arg2,
        BackFlushArg backFlushArg) {
        StringBuilder message = new StringBuilder();
        // Tracks base quantity already matched per balance row in this call, across all bills, so
        // two entries cannot claim the same stock. Example: for a row with 100 and two entries of
        // 60, the first matches, and the second sees 40 and is removed.
        Map<Object, BigDecimal> usedQty = new HashMap<>(16);
        // Iterates a copy because empty bills are removed from the list inside the loop.
        for (DynamicObject bill : new ArrayList<>(bills)) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            List<DynamicObject> removes = new ArrayList<>();
            for (DynamicObject entry : entries) {
                if (allowNegative(entry, backFlushArg)) {
                    continue;
                }
                QFilter filter = new QFilter("org", "=", bill.getDynamicObject("org"));
                // Balances are matched on the master material, and only within the entry's
                // warehouse when one is set.
                filter.and(new QFilter("material", "=", entry.getDynamicObject("material").getDynamicObject("masterid")));
                if (entry.getDynamicObject("warehouse") != null) {
                    filter.and(new QFilter("warehouse", "=", entry.getDynamicObject("warehouse")));
                }
                DynamicObject matched = null;
                for (DynamicObject balance : BusinessDataServiceHelper.load(IM_INV_REALBALANCE, "warehouse,lot,baseqty",
                    new QFilter[] {filter})) {
                    BigDecimal avb = balance.getBigDecimal("baseqty")
                        .subtract(usedQty.getOrDefault(balance.getPkValue(), BigDecimal.ZERO));
                    // The first row in load order with enough stock wins; later rows cannot
                    // replace it.
                    if (matched == null && avb.compareTo(entry.getBigDecimal("baseqty")) >= 0) {
                        matched = balance;
                    }
                }
                if (matched == null) {
                    removes.add(entry);
                    message.append(String.format(ResManager.loadKDString("物料%s没有可匹配的库存，已移除。",
                        "StockBackFlushUtils_1", "scmc-mm-mdc", new Object[0]), materialNumber(entry)));
                    continue;
                }
                usedQty.merge(matched.getPkValue(), entry.getBigDecimal("baseqty"), BigDecimal::add);
                // Warehouse and lot are replaced by those of the matched balance row.
                entry.set("warehouse", matched.get("warehouse"));
                entry.set("lot", matched.get("lot"));
            }
            // Removed after the loop so the collection is not changed while it is being iterated.
            entries.removeAll(removes);
            if (entries.isEmpty()) {
                bills.remove(bill);
            }
        }
        return message.toString();
    }

    /** 即时库存查询参数：data 为查询维度(组织、物料、仓库、批号、单位)，其余为折算所需的物料及单位 */
    public static Map<String, Object> getInvQtyParams(DynamicObject entry, DynamicObject org) {
        DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
        // Insertion order is fixed, so equal dimensions serialize to the same string, which
        // ReserveBackFlushUtils uses as a cache key.
        Map<String, Object> data = new LinkedHashMap<>(8);
        data.put("org", org == null ? null : org.getPkValue());
        data.put("material", material.getPkValue());
        data.put("warehouse", entry.getDynamicObject("warehouse") == null ? null : entry.getDynamicObject("warehouse").getPkValue());
        data.put("lot", entry.get("lot"));
        // The entry must have a base unit; unit and unit2nd may be null.
        data.put("baseunit", entry.getDynamicObject("baseunit").getPkValue());
        data.put("unit", entry.getDynamicObject("unit") == null ? null : entry.getDynamicObject("unit").getPkValue());
        data.put("unit2nd", entry.getDynamicObject("unit2nd") == null ? null : entry.getDynamicObject("unit2nd").getPkValue());
        Map<String, Object> params = new HashMap<>(8);
        // Stored as text because invAccQueryExtForInner parses data from toString().
        params.put("data", JSON.toJSONString(data));
        params.put("material", material);
        params.put("baseunit", entry.getDynamicObject("baseunit"));
        params.put("unit", entry.getDynamicObject("unit"));
        params.put("unit2nd", entry.getDynamicObject("unit2nd"));
        return params;
    }

    /**
     * 按即时库存可用量调整领料单(组织倒冲规则 bfinvqty 开启时)：可用量不足的分录数量调整为可用量，没有可用量的分录移除，
     * 仓库允许负库存的分录不调整；返回调整及移除的提示。
     */
    public static String dealInvRealbalance2(List<DynamicObject> bills, Object arg1, Object arg2,
        BackFlushArg backFlushArg) {
        // Null counts as off; the bills are then returned unchanged with no message.
        if (!Boolean.TRUE.equals(backFlushArg.getEnableBfInvQty())) {
            return "";
        }
        Map<DynamicObject, BigDecimal> beforeQty = new LinkedHashMap<>();
        // Keyed by identity to find each entry's own bill.
        Map<DynamicObject, DynamicObject> entryBill = new IdentityHashMap<>();
        Map<DynamicObject, List<DynamicObject>> asides = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (allowNegative(entry, backFlushArg)) {
                    asides.computeIfAbsent(bill, k -> new ArrayList<>()).add(entry);
                } else {
                    beforeQty.put(entry, entry.getBigDecimal("baseqty"));
                    entryBill.put(entry, bill);
                }
            }
        }
        // Negative-allowed entries are taken out before the inventory adjustment so it does not
        // touch them. They are then put back at the end of their collection, which changes entry
        // order.
        asides.forEach((bill, entries) -> bill.getDynamicObjectCollection("billentry").removeAll(entries));
        AutoBackFlushUtils.initTargetByInvQty(bills, null);
        asides.forEach((bill, entries) -> {
            bill.getDynamicObjectCollection("billentry").addAll(entries);
            // A bill missing from the list afterwards is appended again because it still holds the
            // set-aside entries.
            if (!bills.contains(bill)) {
                bills.add(bill);
            }
        });
        StringBuilder message = new StringBuilder();
        beforeQty.forEach((entry, before) -> {
            // An entry no longer in its bill counts as removed. Otherwise compareTo ignores scale,
            // so 5.0 against 5.00 produces no message.
            if (!entryBill.get(entry).getDynamicObjectCollection("billentry").contains(entry)) {
                message.append(String.format(ResManager.loadKDString("物料%s没有可用库存，已移除。", "StockBackFlushUtils_2",
                    "scmc-mm-mdc", new Object[0]), materialNumber(entry)));
            } else if (before.compareTo(entry.getBigDecimal("baseqty")) != 0) {
                message.append(String.format(ResManager.loadKDString("物料%s可用库存不足，基本数量由%s调整为%s。",
                    "StockBackFlushUtils_3", "scmc-mm-mdc", new Object[0]), materialNumber(entry), before.toPlainString(),
                    entry.getBigDecimal("baseqty").toPlainString()));
            }
        });
        // Runs over every entry, including the set-aside ones.
        setRemainReturnQty(bills);
        return message.toString();
    }

    /** 剩余可退基本数量与最终基本数量一致 */
    private static void setRemainReturnQty(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                entry.set("remainreturnbaseqty", entry.getBigDecimal("baseqty"));
            }
        }
    }

    /** 记账日期取业务日期 */
    public static void initBookDate(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            bill.set("bookdate", bill.get("biztime"));
        }
    }

    /** 审核后等待即时库存更新：等待时长取参数 invwaittime(毫秒，最长10秒)；没有审核单据或未设置时立即返回 */
    public static void waitRealInvBalUpdate(List<Object> auditedIds, BackFlushArg backFlushArg) {
        // Null or empty ids, or a wait of 0 or less, return without sleeping.
        if (auditedIds == null || auditedIds.isEmpty() || backFlushArg.getInvWaitMillis() <= 0) {
            return;
        }
        try {
            // Example: invwaittime 30000 sleeps 10000 ms, while 2000 sleeps 2000 ms.
            Thread.sleep(Math.min(backFlushArg.getInvWaitMillis(), MAX_INV_WAIT_MILLIS));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and continues without waiting any longer.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 按预留结果调整领料单：未预留的分录移除，部分预留的分录数量调整为已预留数量，无分录的领料单移除；返回按行提示。
     */
    public static String setReserveErrlog(Map<Long, BigDecimal> partErrorMap, Map<Long, String> reserveErrorMap,
        List<DynamicObject> bills, Object arg1, Object arg2, BackFlushArg backFlushArg, DynamicObject reqreserve) {
        StringBuilder message = new StringBuilder();
        // Iterates a copy because empty bills are removed from the list.
        for (DynamicObject bill : new ArrayList<>(bills)) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            List<DynamicObject> removes = new ArrayList<>();
            for (DynamicObject entry : entries) {
                // The map keys are Long, so the entry pk must be a Long to match.
                Long entryId = (Long)entry.getPkValue();
                // A failure takes precedence over a partial result for the same entry.
                if (reserveErrorMap.containsKey(entryId)) {
                    removes.add(entry);
                    message.append(String.format(ResManager.loadKDString("物料%1$s预留失败：%2$s", "StockBackFlushUtils_4",
                        "scmc-mm-mdc", new Object[0]), materialNumber(entry), reserveErrorMap.get(entryId)));
                } else if (partErrorMap.containsKey(entryId)) {
                    BigDecimal reserved = partErrorMap.get(entryId);
                    // The message is built before the update, so it shows the old base quantity.
                    message.append(String.format(ResManager.loadKDString("物料%1$s部分预留，基本数量由%2$s调整为%3$s。",
                        "StockBackFlushUtils_5", "scmc-mm-mdc", new Object[0]), materialNumber(entry),
                        entry.getBigDecimal("baseqty").toPlainString(), reserved.toPlainString()));
                    DynamicObject masterid = entry.getDynamicObject("material").getDynamicObject("masterid");
                    DynamicObject baseunit = entry.getDynamicObject("baseunit");
                    entry.set("baseqty", reserved);
                    // qty and qtyunit2nd are converted again from the reserved base quantity.
                    entry.set("qty", AutoBackFlushUtils.getQtyByUnit(masterid, baseunit, entry.getDynamicObject("unit"), reserved));
                    entry.set("qtyunit2nd",
                        AutoBackFlushUtils.getQtyByUnit(masterid, baseunit, entry.getDynamicObject("unit2nd"), reserved));
                }
            }
            entries.removeAll(removes);
            if (entries.isEmpty()) {
                bills.remove(bill);
            }
        }
        // Keeps remainreturnbaseqty equal to the adjusted base quantity.
        setRemainReturnQty(bills);
        return message.toString();
    }

    public static String getMftInBillSelects() {
        // orderentryid is aliased so getBFBillInfo can read it whatever the entry collection is
        // named.
        return "id,billno,billentry.id,billentry.baseqty,billentry.orderentryid as orderentryid";
    }

    public static String getMftOrderReportSelects() {
        return "id,billno,sumentry.id,sumentry.completbsqty,sumentry.orderentryid as orderentryid";
    }

    public static String getSfcReportSelects() {
        // Also selects processseq and oprno for the process match in getBFBillInfo.
        return "id,billno,processseq,oprno,sumentry.id,sumentry.completbaseqty,sumentry.orderentryid as orderentryid";
    }

    /**
     * 来源单据行需要倒冲的组件：[来源单据行, 组件清单分录, 组件清单]。倒冲时点及标识规则与 qualityJudge 一致，
     * 工序类单据只取本工序的组件；stocks 为工单分录id对应的组件清单，为null时按来源单据行加载。
     */
    public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill,
        Map<Object, DynamicObject> stocks, String entityName) {
        // Maps source type to backflush timing: F gives C, A or G give A, and every other type
        // gives B.
        String backflushtime = "F".equals(sourcebill) ? "C"
            : "A".equals(sourcebill) || "G".equals(sourcebill) ? "A" : "B";
        String stockName = "H".equals(sourcebill) || "I".equals(sourcebill) ? "prop_mftstock" : "pom_mftstock";
        if (stocks == null) {
            stocks = new HashMap<>(16);
            Set<Long> orderEntryIds = new HashSet<>(16);
            // Loaded only when no map is passed; a passed map is used as is.
            bills.forEach(bill -> orderEntryIds.add(bill.getLong("orderentryid")));
            for (DynamicObject stock : BusinessDataServiceHelper.load(stockName, "orderentryid,stockentry",
                new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds)})) {
                stocks.put(AutoBackFlushUtils.getOrderEntryIdByStock(stock), stock);
            }
        }
        List<List<Object>> result = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // The lookup uses a Long, so a passed map must be keyed by Long order entry ids. Rows
            // without a component list are skipped.
            DynamicObject stock = stocks.get(bill.getLong("orderentryid"));
            if (stock == null) {
                continue;
            }
            String process = "C".equals(sourcebill) ? bill.get("processseq") + "@@" + bill.get("oprno")
                : "I".equals(sourcebill) ? "@@" + bill.get("oprno") : null;
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                boolean beginworkbf = stockEntry.getBoolean("beginworkbf");
                boolean isbackflush = "B".equals(stockEntry.getString("isbackflush"));
                String issuemode = stockEntry.getString("issuemode");
                // Timing C needs flag B, issue mode A and beginworkbf true. Other timings need a
                // matching backflushtime, flag B, an issue mode other than C and beginworkbf
                // false.
                boolean pass = "C".equals(backflushtime) ? isbackflush && "A".equals(issuemode) && beginworkbf
                    : backflushtime.equals(stockEntry.getString("backflushtime")) && isbackflush
                        && !"C".equals(issuemode) && !beginworkbf;
                String stockProcess = ("C".equals(sourcebill) ? stockEntry.get("processseq") : "") + "@@"
                    + stockEntry.get("oprno");
                if (pass && (process == null || process.equals(stockProcess))) {
                    result.add(Arrays.asList(bill, stockEntry, stock));
                }
            }
        }
        return result;
    }

    /** 应倒冲数量：来源行数量 × 需求数量 ÷ 组件清单基本数量，按单位精度舍入；按用量(B)时为需求数量 */
    public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stock, DynamicObject bill,
        String qtyField, String sourcebill) {
        if ("B".equals(stockEntry.getString("qtytype"))) {
            // Usage type B returns the full demand whatever the source quantity.
            return stockEntry.getBigDecimal("demandqty");
        }
        DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
        // Example: source quantity 20, demandqty 50 and component list baseqty 100 give 10, at the
        // unit's precision and rounding. A zero baseqty throws ArithmeticException.
        return bill.getBigDecimal(qtyField).multiply(stockEntry.getBigDecimal("demandqty"))
            .divide(stock.getBigDecimal("baseqty"), unit.getInt("precision"), AutoBackFlushUtils.getRoundType(unit));
    }
}
