/*
 * Gathers the inputs the material calculation needs and hands them to MftOrderCalMaterialUtils.
 * The constructor keeps the order ids, entry ids, mode type and auto flag. Either invoke method
 * then resolves table and entity names from the mode type, reads unit ids from the entry table and
 * their precisions from the measure-unit table. It then loads the orders and their transaction
 * types and passes all of it to the utility. One invoke method returns the calculated orders; the
 * other returns operation pick quantities read back from the simulate context.
 */
package kd.scmc.im.mservice.mdc.event;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.formplugin.mdc.mftouttpl.MftOrderCalMaterialUtils;
import kd.scmc.im.mservice.mdc.context.SimulateContext;

import org.apache.commons.lang3.math.NumberUtils;

public class CalMaterialServiceOp {

    private static final Log logger = LogFactory.getLog(CalMaterialServiceOp.class);

    private Set<String> manuEntryidSet = new HashSet<>(20);
    private Set<String> manuidSet = new HashSet<>(20);
    private String modetype = "";
    /**
     * True unless the constructor receives exactly "0".
     */
    private Boolean autoflag = true;

    /**
     * Only "0" turns the auto flag off; null or any other text leaves it true. The event handler
     * passes its isautocal value in this position. The sets are stored as given, not copied.
     */
    public CalMaterialServiceOp(Set<String> manuid, Set<String> manuEntryid, String typeNumber, String isautoflag) {
        super();
        this.manuEntryidSet = manuEntryid;
        this.manuidSet = manuid;
        this.modetype = typeNumber;
        this.autoflag = true;
        if ("0".equals(isautoflag)) {
            this.autoflag = false;
        }
    }

    public Map<String, DynamicObject> invoke() {
        // Uses a new SimulateContext built with true, for callers that do not supply their own
        // context.
        return this.invoke(new SimulateContext(true));
    }

    /**
     * Builds the unit precisions, the transaction-type map and the bill-number-to-order map, then
     * delegates the calculation. The calculation result is returned as it comes back from the
     * utility.
     */
    public Map<String, DynamicObject> invoke(SimulateContext simCtx) {
        Set<String> basunitList = new HashSet<>(20);
        Map<String, String> entityMap = getMftModeEntity();
        Map<String, DynamicObject> srcMap = Maps.newHashMap();
        Set<Long> transactiontypeList = new HashSet<>(20);
        Map<String, String> measureunitData = Maps.newHashMap();// 计量单位精度
        Map<String, DynamicObject> transactiontypeMap = Maps.newHashMap();
        // With no order ids, every lookup is skipped and the utility is still called, with empty
        // unit, transaction-type and order maps.
        if (!(manuidSet.isEmpty()) && manuidSet.size() > 0) {
            basunitList = getMaterialUnitData(manuidSet, entityMap.get("tableName"));//单位
            logger.info("CalMaterial---basunitList--" + basunitList);
            measureunitData = getMeasureunitData(basunitList);//计量单位精度
            logger.info("CalMaterial---measureunitData--" + measureunitData);
            // NumberUtils.toLong turns an id string that does not parse into 0, so a malformed id
            // matches no order rather than failing.
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", manuidSet.stream().map(NumberUtils::toLong).collect(Collectors.toList()))};
            DynamicObject[] loadList = BusinessDataServiceHelper.load(entityMap.get("orderEntity"), selectMftOrderColumn(), filters);//工单基础数据
            Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
            for (DynamicObject morder : loadList) {
                // Orders are keyed by bill number, so a later order with the same bill number
                // replaces an earlier one.
                srcMap.put(morder.getString("billno"), morder);
                DynamicObject transactiontype = morder.getDynamicObject("transactiontype");
                if (null != transactiontype) {
                    // The transaction type's primary key is cast to Long, which fails if the key
                    // is of another type.
                    Long transactiontypeId = (Long) transactiontype.getPkValue();
                    transactiontypeList.add(transactiontypeId);
                }
                // 记录工单分录、领料套数等信息
                if (Boolean.TRUE.equals(debugLog)) {
                    DynamicObjectCollection treeEntrys = morder.getDynamicObjectCollection("treeentryentity");
                    if (treeEntrys != null) {
                        for (DynamicObject treeEntry : treeEntrys) {
                            String entryId = String.valueOf(treeEntry.getPkValue());
                            if (manuEntryidSet.contains(entryId)) {
                                logger.info("[CalMaterial] 工单分录数据, 工单编号={}, 分录id={}, qty={}, baseqty={}, pickingpairs={}, pickstatus={}, producttype={}",
                                    morder.getString("billno"), entryId,
                                    treeEntry.get("qty"),
                                    treeEntry.get("baseqty"),
                                    treeEntry.get("pickingpairs"),
                                    treeEntry.get("pickstatus"),
                                    treeEntry.get("producttype"));
                            }
                        }
                    }
                }
            }
            logger.info("CalMaterial---transactiontypeList--" + transactiontypeList);
            if (!(transactiontypeList.isEmpty()) && transactiontypeList.size() > 0) {
                QFilter[] transFilters = new QFilter[]{new QFilter("id", "in", transactiontypeList)};
                // Only the fields the calculation reads are loaded. The map is keyed by the
                // primary key as a string, not as a Long.
                DynamicObject[] transList = BusinessDataServiceHelper.load("mpdm_transactproduct", "id,isvolcal,controlscope,isautoclose", transFilters);
                transactiontypeMap = new HashMap<>(16);
                for (DynamicObject trans : transList) {
                    transactiontypeMap.put(trans.getPkValue().toString(), trans);
                }
            }
        }
        String targetName = "im_mdc_mftproorder";
        // The target form is fixed to im_mdc_mftproorder even when the entity map names a
        // different outbound bill for the mode type.
        return MftOrderCalMaterialUtils.calMaterial(measureunitData, transactiontypeMap, manuidSet, manuEntryidSet, srcMap, autoflag, targetName, entityMap, simCtx);
    }

    /**
     * 试算场景：执行计算并返回工序领料数量。
     */
    public Map<String, BigDecimal> invokeWithOprPickQtyMap(SimulateContext simCtx) {
        Set<String> basunitList = new HashSet<>(20);
        Map<String, String> entityMap = getMftModeEntity();
        Map<String, DynamicObject> srcMap = new HashMap<>(16);
        Set<Long> transactiontypeList = new HashSet<>(20);
        Map<String, String> measureunitData = new HashMap<>(16);
        Map<String, DynamicObject> transactiontypeMap = Maps.newHashMap();
        // Follows the same preparation as invoke and also tolerates a null order-id set. Unlike
        // invoke, it skips the calculation entirely when there are no orders.
        if (manuidSet != null && !manuidSet.isEmpty()) {
            basunitList = getMaterialUnitData(manuidSet, entityMap.get("tableName"));
            measureunitData = getMeasureunitData(basunitList);
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", manuidSet.stream().map(NumberUtils::toLong).collect(Collectors.toList()))};
            DynamicObject[] loadList = BusinessDataServiceHelper.load(entityMap.get("orderEntity"), selectMftOrderColumn(), filters);
            for (DynamicObject morder : loadList) {
                srcMap.put(morder.getString("billno"), morder);
                DynamicObject transactiontype = morder.getDynamicObject("transactiontype");
                if (null != transactiontype) {
                    transactiontypeList.add((Long) transactiontype.getPkValue());
                }
            }
            if (!(transactiontypeList.isEmpty())) {
                QFilter[] transFilters = new QFilter[]{new QFilter("id", "in", transactiontypeList)};
                DynamicObject[] transList = BusinessDataServiceHelper.load("mpdm_transactproduct", "id,isvolcal,controlscope,isautoclose", transFilters);
                transactiontypeMap = new HashMap<>(16);
                for (DynamicObject trans : transList) {
                    transactiontypeMap.put(trans.getPkValue().toString(), trans);
                }
            }
            String targetName = "im_mdc_mftproorder";
            // The utility's return value is ignored; the pick quantities are read from the same
            // context after the call, so the caller's context carries the output.
            MftOrderCalMaterialUtils.calMaterialWithOprPickQty(measureunitData, transactiontypeMap, manuidSet, manuEntryidSet, srcMap, autoflag, targetName, entityMap, simCtx);
            return simCtx.getSimulateOprPickQtyMap();
        }
        // With no orders the context is never touched and an empty map is returned.
        return new HashMap<>(0);
    }

    //根据工单类型获取不同表的标识
    private Map<String, String> getMftModeEntity() {
        Map<String, String> entityMap = new HashMap<>(20);
        // Mode "1" maps to the pom_mftorder entities, "2" to om, "7" to pom_mroorder and "9" to
        // prop. The entry table name feeds the unit query, and orderEntity names the entity the
        // orders are loaded from.
        switch (modetype) {
            case "1":
                entityMap.put("transactEntity", "mpdm_transactproduct");// 交易类型
                entityMap.put("tableName", "t_pom_mftorderentry");// 工单分录表
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");// 生产领料单
                entityMap.put("orderEntity", "pom_mftorder");// 工单
                entityMap.put("stockEntity", "pom_mftstock");// 投产单
                break;
            case "2":
                entityMap.put("transactEntity", "mpdm_transactproduct");// 交易类型
                entityMap.put("tableName", "t_om_mftorderentry");// 工单分录表
                entityMap.put("reqoutEntity", "im_mdc_omoutbill");// 生产领料单
                entityMap.put("orderEntity", "om_mftorder");// 工单
                entityMap.put("stockEntity", "om_mftstock");// 投产单
                break;
            case "7":
                entityMap.put("transactEntity", "mpdm_transactproduct");// 交易类型
                entityMap.put("tableName", "t_pom_mroorderentry");// 工单分录表
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");// 生产领料单
                entityMap.put("orderEntity", "pom_mroorder");// 工单
                entityMap.put("stockEntity", "pom_mrostock");// 投产单
                break;
            case "9":
                entityMap.put("transactEntity", "mpdm_transactproduct");// 交易类型
                entityMap.put("tableName", "t_prop_mftorderentry");// 工单分录表
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");// 生产领料单
                entityMap.put("orderEntity", "prop_mftorder");// 工单
                entityMap.put("stockEntity", "prop_mftstock");// 投产单
                break;
            default:
                // Any other mode type falls back to the same names as mode "1".
                entityMap.put("transactEntity", "mpdm_transactproduct");// 交易类型
                entityMap.put("tableName", "t_pom_mftorderentry");// 工单分录表
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");// 生产领料单
                entityMap.put("orderEntity", "pom_mftorder");// 工单
                entityMap.put("stockEntity", "pom_mftstock");// 投产单
        }
        return entityMap;
    }

    // 获取工单分录单位
    private Set<String> getMaterialUnitData(Set<String> orderList, String tableName) {
        // Joins the ids into a comma list in set iteration order. For example, {"101","102"}
        // becomes "101,102", and an id that does not parse becomes 0. The unit of every row in the
        // given table whose fid is in that list is then collected.
        Set<String> unitList = new HashSet<>();
        StringBuilder msb = new StringBuilder();
        int index = 0;
        for (String orderId : orderList) {
            index++;
            if (index == orderList.size()) {
                msb.append(NumberUtils.toLong(orderId));
            } else {
                msb.append(NumberUtils.toLong(orderId));
                msb.append(",");
            }
        }
        // The ids are joined into the SQL text, not bound as parameters; toLong keeps each one
        // numeric. The query runs on the scm route.
        String queryMainSql = "select fid,funit,fbaseunit from " + tableName + " where fid in (" + msb + ") ";
        logger.info("queryunitData---" + queryMainSql);
        try (DataSet queryMainData = DB.queryDataSet("queryunitData", new DBRoute("scm"), queryMainSql);) {
            for (Row row : queryMainData) {
                row.getString("fid");
                row.getString("fbaseunit");
                String unit = row.getString("funit");
                // Only the entry unit is kept; the set removes duplicate units across entries.
                unitList.add(unit);
            }

        }
        return unitList;
    }

    //获取计量单位精度值
    public static Map<String, String> getMeasureunitData(Set<String> unitList) {
        // Builds the same comma-joined id list as getMaterialUnitData. The query reads precision
        // and precision type from T_bd_Measureunit on the base route.
        Map<String, String> map = new HashMap<>();
        int index = 0;
        StringBuilder msb = new StringBuilder();
        for (String unitId : unitList) {
            index++;
            if (index == unitList.size()) {
                msb.append(NumberUtils.toLong(unitId));
            } else {
                msb.append(NumberUtils.toLong(unitId));
                msb.append(",");
            }
        }
        String sqlstr = msb.toString();
        // An empty unit set produces an empty string, so the query is skipped and an empty map is
        // returned.
        if (sqlstr.length() > 0) {
            String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit where  fid in (" + sqlstr + ") ";
            logger.info("queryMeasureunitData---" + queryMainSql);
            try (DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql);) {
                for (Row row : queryMainData) {
                    String fid = row.getString("fid");
                    String precision = row.getString("fprecision");
                    String precisiontype = row.getString("fprecisiontype");
                    // Each value joins the two fields with "@@". For example, a unit with
                    // precision 2 and precision type 1 is stored as "2@@1" under its fid.
                    map.put(fid, precision + "@@" + precisiontype);
                }

            }
        }
        return map;
    }

    private String selectMftOrderColumn() {
        // These are the only order and entry fields loaded. The event handler's debug log of
        // pickingpairs, pickstatus and qty depends on them being in this list.
        return "billno,transactiontype,treeentryentity.producttype,treeentryentity.qty,treeentryentity.pid," +
            "treeentryentity.baseqty,treeentryentity.unit,treeentryentity.baseunit," +
            "treeentryentity.pickstatus,treeentryentity.pickingpairs";
    }
}
