/*
 * Works out, for selected work order entries, how many complete sets the audited pick bills have
 * issued, sets a pick status from that, and can then save the orders. Both public entry points go
 * through calculateAndSave, which runs calculate first and then saves when the SimulateContext
 * asks for it. calculate loads each entry's component list and sums the audited issued base
 * quantities per component row in one query. It then takes the smallest set count over the
 * components and writes the results onto the DynamicObjects in srcMap in place.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.mservice.mdc.context.SimulateContext;

/**
 * 工单齐套计算：按已审核领料单的实发数量计算工单分录的领料套数及领料状态。
 */
public class MftOrderCalMaterialUtils {

    /**
     * 计算工单分录的领料套数(pickingpairs)及领料状态(pickstatus)，上下文要求保存时保存工单。交易类型及自动标识不参与套数计算。
     *
     * @return 工单编号对应的工单
     */
    public static Map<String, DynamicObject> calMaterial(Map<String, String> measureunitData,
        Map<String, DynamicObject> transactiontypeMap, Set<String> manuidSet, Set<String> manuEntryidSet,
        Map<String, DynamicObject> srcMap, Boolean autoflag, String targetName, Map<String, String> entityMap,
        SimulateContext simCtx) {
        // transactiontypeMap, manuidSet and autoflag are not passed on, so the orders come only
        // from srcMap. The null map means no per-operation set counts are recorded.
        return calculateAndSave(measureunitData, manuEntryidSet, srcMap, targetName, entityMap, simCtx, null);
    }

    /**
     * 同 calMaterial，并按 工单分录id@@工序序号@@工序号 记录各工序组件所覆盖的领料套数到上下文。
     */
    public static Map<String, DynamicObject> calMaterialWithOprPickQty(Map<String, String> measureunitData,
        Map<String, DynamicObject> transactiontypeMap, Set<String> manuidSet, Set<String> manuEntryidSet,
        Map<String, DynamicObject> srcMap, Boolean autoflag, String targetName, Map<String, String> entityMap,
        SimulateContext simCtx) {
        // The context's own map is passed, so per-operation counts written here can be read back
        // through simCtx.getSimulateOprPickQtyMap().
        return calculateAndSave(measureunitData, manuEntryidSet, srcMap, targetName, entityMap, simCtx,
            simCtx.getSimulateOprPickQtyMap());
    }

    /** 计算后，上下文要求保存时保存工单 */
    private static Map<String, DynamicObject> calculateAndSave(Map<String, String> measureunitData,
        Set<String> manuEntryidSet, Map<String, DynamicObject> srcMap, String targetName, Map<String, String> entityMap,
        SimulateContext simCtx, Map<String, BigDecimal> oprPickQtyMap) {
        calculate(measureunitData, manuEntryidSet, srcMap, targetName, entityMap, oprPickQtyMap);
        // The save covers every order in srcMap, including orders with no selected entry. An empty
        // srcMap skips the update call.
        if (simCtx.isSave() && !srcMap.isEmpty()) {
            SaveServiceHelper.update(srcMap.values().toArray(new DynamicObject[0]));
        }
        return srcMap;
    }

    /**
     * 领料套数 = 各组件 实发数量 ÷ (需求数量 ÷ 分录基本数量) 的最小值，折算为分录单位并按单位精度舍入；
     * 领料状态：A-未领料 B-部分领料 C-全部领料。需求数量为0的组件不参与计算，没有组件时套数为0；
     * 没有精度数据的单位按整数四舍五入。
     */
    private static void calculate(Map<String, String> measureunitData, Set<String> manuEntryidSet,
        Map<String, DynamicObject> srcMap, String targetName, Map<String, String> entityMap,
        Map<String, BigDecimal> oprPickQtyMap) {
        List<DynamicObject> treeEntries = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject order : srcMap.values()) {
            for (DynamicObject treeEntry : order.getDynamicObjectCollection("treeentryentity")) {
                // Entries are matched by the string form of their Long key, so manuEntryidSet must
                // hold decimal strings. Entries of orders missing from srcMap are never reached.
                if (manuEntryidSet.contains(String.valueOf(treeEntry.getPkValue()))) {
                    treeEntries.add(treeEntry);
                    entryIds.add((Long)treeEntry.getPkValue());
                }
            }
        }
        if (treeEntries.isEmpty()) {
            return;
        }
        // 组件清单：工单分录id -> 组件清单分录
        Map<Long, List<DynamicObject>> stockEntries = new HashMap<>(16);
        List<Long> stockEntryIds = new ArrayList<>();
        DynamicObject[] stocks = BusinessDataServiceHelper.load(entityMap.get("stockEntity"),
            "orderentryid,stockentry", new QFilter[] {new QFilter("orderentryid", "in", entryIds)});
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection rows = stock.getDynamicObjectCollection("stockentry");
            // If several component-list records point at the same order entry, their rows are
            // appended to one list.
            stockEntries.computeIfAbsent(stock.getLong("orderentryid"), k -> new ArrayList<>()).addAll(rows);
            rows.forEach(row -> stockEntryIds.add((Long)row.getPkValue()));
        }
        // 已审核领料单按组件清单分录汇总的实发基本数量
        Map<Long, BigDecimal> issuedMap = new HashMap<>(16);
        if (!stockEntryIds.isEmpty()) {
            QFilter filter = new QFilter("billentry.mainbillentryid", "in", stockEntryIds);
            filter.and(new QFilter("billstatus", "=", "C"));
            for (DynamicObject row : QueryServiceHelper.query(targetName,
                "billentry.mainbillentryid,billentry.baseqty", new QFilter[] {filter})) {
                // Pick rows for the same component row are summed, so audited rows of 3 and 5 give
                // 8.
                issuedMap.merge(row.getLong("billentry.mainbillentryid"), row.getBigDecimal("billentry.baseqty"),
                    BigDecimal::add);
            }
        }
        for (DynamicObject treeEntry : treeEntries) {
            BigDecimal qty = treeEntry.getBigDecimal("qty");
            BigDecimal baseqty = treeEntry.getBigDecimal("baseqty");
            // Values are read as scale@@type. A unit with no data falls back to 0@@1, which means
            // scale 0 and half-up rounding to whole numbers.
            String[] precision = measureunitData.getOrDefault(treeEntry.getString("unit"), "0@@1").split("@@");
            BigDecimal pairs = null;
            boolean issuedAny = false;
            Map<String, BigDecimal> oprPairs = new TreeMap<>();
            for (DynamicObject stockEntry : stockEntries.getOrDefault((Long)treeEntry.getPkValue(), new ArrayList<>())) {
                BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
                // A row without positive demand is skipped. An entry without a positive base
                // quantity skips every row, so it ends with zero pairs and status A.
                if (demandqty.signum() <= 0 || baseqty.signum() <= 0) {
                    continue;
                }
                BigDecimal issued = issuedMap.getOrDefault((Long)stockEntry.getPkValue(), BigDecimal.ZERO);
                issuedAny |= issued.signum() > 0;
                // 实发数量 × 分录数量 ÷ 需求数量，即基本单位套数折算为分录单位
                BigDecimal sets = issued.multiply(qty).divide(demandqty, Integer.parseInt(precision[0]),
                    roundingMode(precision.length > 1 ? precision[1] : ""));
                // The entry keeps the smallest count. For qty 10, C1 with demand 20 and 8 issued
                // gives 4, and C2 with demand 5 and 3 issued gives 6, so pairs is 4.
                pairs = pairs == null || sets.compareTo(pairs) < 0 ? sets : pairs;
                oprPairs.merge(stockEntry.get("processseq") + "@@" + stockEntry.get("oprno"), sets, BigDecimal::min);
            }
            // With no counted component the result is zero at the unit's scale, for example 0.00
            // for scale 2.
            pairs = pairs == null ? BigDecimal.ZERO.setScale(Integer.parseInt(precision[0])) : pairs;
            treeEntry.set("pickingpairs", pairs);
            // In the example above, some issue with 4 below qty 10 gives B. Pairs reaching 10
            // gives C, and no positive issue gives A.
            treeEntry.set("pickstatus", !issuedAny ? "A" : pairs.compareTo(qty) >= 0 ? "C" : "B");
            if (oprPickQtyMap != null) {
                // Keys become entryId@@processseq@@oprno, and an existing value under the same key
                // is overwritten.
                oprPairs.forEach((opr, sets) -> oprPickQtyMap.put(treeEntry.getPkValue() + "@@" + opr, sets));
            }
        }
    }

    /** 精度类型与计量单位舍入规则一致：1-四舍五入 2-舍位 其他-进位 */
    private static RoundingMode roundingMode(String precisionType) {
        // An empty type, which is passed when the precision has no @@ part, falls to UP like any
        // other unlisted value.
        if ("1".equals(precisionType)) {
            return RoundingMode.HALF_UP;
        }
        return "2".equals(precisionType) ? RoundingMode.DOWN : RoundingMode.UP;
    }
}
