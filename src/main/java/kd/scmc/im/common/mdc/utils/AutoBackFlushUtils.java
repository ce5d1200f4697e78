/*
 * Runs automatic backflush for batches of source-bill entries, such as completion, report and
 * return bills. Each entry finds its production component list by order entry, and qualityJudge
 * decides which component rows to issue and how much. Those rows are pushed through BOTP into pick
 * or return bills, which are saved, submitted and audited; any saved bill that misses audit is
 * rolled back. backFlushbatch drives the batch: it sorts entries, preloads component lists and
 * existing downstream bills into thread-local caches, runs autoBackFlush per bill, then clears
 * every cache. Separate status methods turn required versus issued quantities into backflush
 * status letters on source entries.
 */
package kd.scmc.im.common.mdc.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.business.mdc.backflush.AbstractBackFlushStatusUpdater;
import kd.scmc.im.business.mdc.backflush.BackFlushStatusUpdaterFactory;
import kd.scmc.im.business.mdc.backflush.TailDiffBackFlushHelper;
import kd.scmc.im.common.mdc.helper.AutoBackFlushHelper;
import kd.scmc.im.common.mdc.helper.NoUpdateInvFieldsHelper;
import kd.scmc.im.common.mdc.model.BackFlushArg;
import kd.scmc.im.formplugin.mdc.mftouttpl.bf.BfEditInfo2ReqOutBillHandle;
import kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Stateless utility with only static members. The mutable state is the two thread-local maps and
 * the distributed cache flags. They are filled and emptied inside one backFlushbatch call, so
 * other public entry points must not rely on them being populated.
 */
public class AutoBackFlushUtils {
    /**
     * Key in each parameter map that holds the source bill entity name. Sorting, precaching,
     * process-number building and the backflush-time choice in qualityJudge all branch on it.
     */
    private static final String KEY_BILLENTITY = "billentity";
    /*** 日志 */
    private static Log logger = LogFactory.getLog(AutoBackFlushUtils.class);

    /*** 自动倒冲缓存：工单分录id对应的组件清单 */
    private static final ThreadLocal<Map<Long, DynamicObject>> STOCK_CACHE_ORDERENTRYID =
        ThreadLocals.create(() -> new ConcurrentHashMap<>());
    /**
     * Keys have the form "sourceType,sourceEntryId,stockEntryId", for example "C,1001,2002".
     * Values are the downstream bill rows found for that pair. preCacheUnExistBFInfo fills this
     * map, and autoBackFlushStock drops the keys of a source entry whose bills it removed.
     * dealStock hands it to getUnExistBFInfo instead of querying, but only while the
     * component-list cache is non-empty.
     */
    private static final ThreadLocal<Map<String, List<DynamicObject>>> PICK_CACHE_SRCENTRYID_STOCKENTRYID =
        ThreadLocals.create(() -> new ConcurrentHashMap<>());
    /**
     * Entity of the reservation record that dealProorderReserve creates and that
     * autoBackFlushStock deletes in its finally block.
     */
    private static final String IM_MDC_REQRESERVE = "im_mdc_reqreserve";
    private static final DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    /**
     * Lifetime passed with every cache.put of a process flag. It lets flags expire on their own if
     * clearRedisFlag never runs for a key.
     */
    private static final int STOCK_TIMEOUT = 3600;
    /**
     * Prefix joined with the order entry id; clearRedisFlag and getStocks must build the key the
     * same way, or flags are never found or removed.
     */
    private static final String STOCK_CACHE_KEY = "backFlushStock_";

    /**
     * Delegates straight to backFlushbatch with the same list and returns its result map. The
     * boolean is not read on this path.
     */
    public static Map<Long, String> backFlushbatchTX(List<Map<String, Object>> bfParam, boolean isOpenTX) {
        return backFlushbatch(bfParam);
    }

    /** 批量自动倒冲 */
    public static Map<Long, String> backFlushbatch(List<Map<String, Object>> bfParam) {
        // Result map keyed by each parameter's "id". Several parameter maps with the same id have
        // their result strings appended in list order, so one bill can collect messages from
        // several entries.
        Map<Long, String> bfRes = new HashMap<>(16);

        // 性能监控：开始
        long startTime = BillOperPerfMetricsHelper.start();
        // Only the first parameter's entity name is used, and only to label the performance
        // metric. An empty or null list gives an empty label.
        String entityName = (bfParam != null && !bfParam.isEmpty()) ? (String)bfParam.get(0).get(KEY_BILLENTITY) : "";
        boolean success = true;
        // System parameter read once per batch. Only Boolean.TRUE turns on the extra logging; null
        // or false keeps it off.
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        try {
            // 调试日志：入口
            if (Boolean.TRUE.equals(debugLog)) {
                logger.info("[BackFlush] AutoBackFlushUtils.backFlushbatch入口, 参数数量={}, entityName={}, threadName={}",
                    bfParam != null ? bfParam.size() : 0, entityName, Thread.currentThread().getName());
                if (bfParam != null) {
                    for (int i = 0; i < bfParam.size(); i++) {
                        Map<String, Object> objInfo = bfParam.get(i);
                        String billno = objInfo.get("billno") != null ? objInfo.get("billno").toString() : "null";
                        String billentity =
                            objInfo.get(KEY_BILLENTITY) != null ? objInfo.get(KEY_BILLENTITY).toString() : "null";
                        String orderId = objInfo.get("orderid") != null ? objInfo.get("orderid").toString() : "null";
                        Map<Object, Map<String, Object>> objEntryInfo =
                            (Map<Object, Map<String, Object>>)objInfo.get("billentry");
                        String entryKeys = objEntryInfo != null ? objEntryInfo.keySet().toString() : "null";
                        // 打印分录内容详细
                        StringBuilder entryDetail = new StringBuilder();
                        if (objEntryInfo != null) {
                            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                                Map<String, Object> map = entry.getValue();
                                entryDetail.append("{entryId=").append(entry.getKey()).append(", orderentryid=")
                                    .append(map.get("orderentryid")).append(", baseqty=").append(map.get("baseqty"))
                                    .append(", orderid=").append(map.get("orderid")).append(", seq=")
                                    .append(map.get("seq")).append("},");
                            }
                        }
                        logger.info(
                            "[BackFlush] 参数[{}]: billno={}, billentity={}, orderId={}, entryKeys={}, 分录详情=[{}]", i,
                            billno, billentity, orderId, entryKeys, entryDetail);
                    }
                }
            }
            // The order of these steps matters. The tail-difference holder gets the original list
            // before it is reordered. sortByOrderEntryIdAndOprNo may return a new list, which is
            // then used. preCacheStock must fill the component-list cache before
            // preCacheUnExistBFInfo, because that method collects stock entry ids from the cache
            // and does nothing when it is empty.
            TailDiffBackFlushHelper.setSrcBillAutoBFHolderData(bfParam);
            // 针对工单进行排序，以便按照工单+工序号的顺序进行倒冲
            bfParam = sortByOrderEntryIdAndOprNo(bfParam);
            // 预加载所有工单
            preCacheStock(bfParam);
            // 预加载所有已倒冲生产工单的信息
            preCacheUnExistBFInfo(bfParam);

            // Bills run one after another in the sorted order. For process bills that is order
            // entry, then process number, level by level, which getStocks relies on to detect a
            // repeated process.
            for (Map<String, Object> objInfo : bfParam) {
                String backFlushRes;
                try {
                    // Returns "" when everything succeeded, "0" when the parameter has no entries,
                    // or a message starting with the bill number.
                    backFlushRes = autoBackFlush(objInfo);
                } catch (KDBizException e) {
                    // 捕获倒冲异常信息，继续后续倒冲操作
                    logger.error(e);
                    // Only KDBizException is absorbed per bill; its message becomes that bill's
                    // result and the batch goes on. Any other exception leaves the loop through
                    // the outer catch and aborts the rest of the batch.
                    success = false;
                    backFlushRes = e.getMessage();
                }
                // Worked case: parameters A and B both carry id 100 and return "" and "X: row 2
                // ...". The map ends with 100 -> "X: row 2 ...".
                String oldRes = bfRes.get(objInfo.get("id"));
                if (oldRes != null) {// 同一张单据的多个分录，合并倒冲结果
                    bfRes.put((Long)objInfo.get("id"), oldRes + backFlushRes);
                } else {// 首次记录该单据的倒冲结果
                    bfRes.put((Long)objInfo.get("id"), backFlushRes);
                }
            }
        } catch (Exception ex) {
            // Marks the metric as failed and rethrows unchanged; the finally block still cleans
            // up.
            success = false;
            throw ex;
        } finally {
            // Cleanup runs on success and failure alike, because thread-local maps would otherwise
            // carry stale component lists into the next task on a pooled thread.
            TailDiffBackFlushHelper.clearSrcBillAutoBFHolderData();
            // Must run before STOCK_CACHE_ORDERENTRYID.remove(), because it finds the flag keys by
            // walking that map's order entry ids.
            clearRedisFlag();
            STOCK_CACHE_ORDERENTRYID.remove();
            PICK_CACHE_SRCENTRYID_STOCKENTRYID.remove();

            // 性能监控：结束
            int count = bfParam != null ? bfParam.size() : 0;
            BillOperPerfMetricsHelper.record(entityName + "_autobackflush_cost", entityName, "autobackflush", startTime,
                count, success);
        }

        return bfRes;
    }

    /**
     * Removes the whole process-flag key for every order entry present in the thread cache. Order
     * entries loaded only by getStocks are in that map too, so their flags are cleared as well.
     */
    private static void clearRedisFlag() {
        Map<Long, DynamicObject> orderEntryIdStocks = STOCK_CACHE_ORDERENTRYID.get();
        // Iterates keys only; removal from the distributed cache does not touch the local map.
        for (Long orderEntryId : orderEntryIdStocks.keySet()) {
            String cacheKey = STOCK_CACHE_KEY + orderEntryId;
            cache.remove(cacheKey);
        }

    }

    /** 针对工单进行排序，以便按照工单+工序号的顺序进行倒冲 */
    private static List<Map<String, Object>> sortByOrderEntryIdAndOprNo(List<Map<String, Object>> bfParam) {
        // Reorders only when every parameter is a process bill, meaning the three entities from
        // getProcessStr or prop_processreportbill. Entries are grouped by order entry and then
        // spread into rounds so that a process number appears at most once per round.
        String processStr = getProcessStr();
        // 若其中有一个不是，就返回
        for (Map<String, Object> objInfo : bfParam) {
            String entityName = (String)objInfo.get(KEY_BILLENTITY);
            // The process list is split again for each parameter; membership is an exact string
            // match on the entity name.
            if (!Arrays.asList(processStr.split(",")).contains(entityName)
                && !"prop_processreportbill".equals(entityName)) {
                // A single non-process bill leaves the whole list in its original order, and the
                // same list object is returned.
                return bfParam;
            }
        }
        // 按 orderentryid 分组
        Map<Long, List<Map<String, Object>>> grouped = bfParam.stream()
            .collect(Collectors.groupingBy(m -> {
                // Each parameter is grouped by the orderentryid of the last entry in its billentry
                // map. The value is 0 when that map is empty. Parameters are expected to carry
                // entries of one order entry.
                Long orderEntryId = 0L;
                Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>)m.get("billentry");
                for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                    Map<String, Object> map = entry.getValue();
                    orderEntryId = (Long)map.get("orderentryid");
                }
                return orderEntryId;
            }));
        // groupingBy builds a HashMap, so the order between order-entry groups follows that map.
        // Only the order inside one group is controlled.
        List<Map<String, Object>> result = new ArrayList<>();

        // 处理每个 orderentryid 组
        grouped.forEach((orderEntryId, group) -> {
            // 按 oprno 排序
            group.sort(Comparator.comparing(m -> getProcessNumber(m)));
            // 用于层次遍历
            Queue<List<Map<String, Object>>> queue = new LinkedList<>();
            // Worked case: a group with processes [1@@20, 1@@10, 1@@10] is sorted to [1@@10,
            // 1@@10, 1@@20]. The first round emits [1@@10, 1@@20] and the second round emits
            // [1@@10], so the repeated process runs after all distinct ones.
            queue.add(new ArrayList<>(group));

            // Each pass takes one list. It moves the first occurrence of every process number into
            // the result and queues the duplicates. The loop ends when a round has no duplicates
            // left.
            while (!queue.isEmpty()) {
                List<Map<String, Object>> currentList = queue.poll();
                List<Map<String, Object>> currentLevel = new ArrayList<>();
                List<Map<String, Object>> nextLevel = new ArrayList<>();
                // 用于重复判断的 Set
                Set<String> seenOprnos = new HashSet<>();

                // 分离当前层和下一层
                currentList.forEach(map -> {
                    String oprno = getProcessNumber(map);
                    // The set is rebuilt for every round, so a process deferred once can be
                    // emitted in the next round.
                    if (seenOprnos.add(oprno)) { // 添加成功则为首次出现
                        currentLevel.add(map);
                    } else { // 添加失败则为重复出现
                        nextLevel.add(map);
                    }
                });

                // 将当前层添加到结果
                result.addAll(currentLevel);

                // 如果有下一层，处理下一层
                if (!nextLevel.isEmpty()) {
                    // Sorting uses the "processseq@@oprno" strings as text, not as numbers, so
                    // deferred duplicates keep the same relative order as the first round.
                    nextLevel.sort(Comparator.comparing(m -> getProcessNumber(m)));
                    queue.add(nextLevel);
                }
            }
        });

        return result;
    }

    // 提前一次性加载所有工单的数据，更新到变量里面
    private static void preCacheStock(List<Map<String, Object>> bfParam) {
        // Uses the same all-process-bills rule as the sort, so the thread cache is filled only
        // when the batch was sorted. Mixed batches skip it, and later steps fall back to direct
        // queries.
        String processStr = getProcessStr();
        for (Map<String, Object> objInfo : bfParam) {
            String entityName = (String)objInfo.get(KEY_BILLENTITY);
            // 若其中有一个不是，就返回
            if (!Arrays.asList(processStr.split(",")).contains(entityName)
                && !"prop_processreportbill".equals(entityName)) {
                // Returning here leaves STOCK_CACHE_ORDERENTRYID empty. That makes
                // preCacheUnExistBFInfo do nothing and makes dealStock query existing bills per
                // entry.
                return;
            }
        }
        // 按 stockName 分组
        Map<String, List<Map<String, Object>>> grouped = bfParam.stream()
            .collect(Collectors.groupingBy(m -> (String)m.get("stockname")));
        // Each distinct component-list entity ("stockname") gets one bulk load for all its order
        // entries, not one query per bill.
        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : grouped.entrySet()) {
            String stockName = groupEntry.getKey();
            List<Map<String, Object>> bfInfo = groupEntry.getValue();
            // Collected as a set, so order entries repeated across parameters are loaded once. The
            // last billentry's orderentryid is taken, as in the sort.
            Set<Long> orderEntryIds = bfInfo.stream().map(k -> {
                Long orderEntryId = 0L;
                Map<Object, Map<String, Object>> objEntryInfo =
                    (Map<Object, Map<String, Object>>)k.get("billentry");
                for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                    Map<String, Object> innerMap = entry.getValue();
                    orderEntryId = (Long)innerMap.get("orderentryid");
                }
                return orderEntryId;
            }).collect(Collectors.toSet());
            // An "in" filter with every order entry id of this entity.
            QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIds);
            // The load uses the same field list as getStocks, so cached and freshly loaded
            // component lists expose the same fields.
            DynamicObject[] mftStocks = BusinessDataServiceHelper.load(stockName, getSelectPro(stockName),
                new QFilter[] {qfilter});

            if (mftStocks != null) {
                for (DynamicObject mftStock : mftStocks) {
                    // Keyed by the order entry id read back from each loaded list. If two lists
                    // share an order entry, the one loaded later replaces the earlier.
                    STOCK_CACHE_ORDERENTRYID.get().put(getOrderEntryIdByStock(mftStock), mftStock);
                }
            }
        }
    }

    /*** 获取生产订单明细字段 */
    public static Long getOrderEntryIdByStock(DynamicObject mftStock) {
        // Accepts either a referenced object, whose primary key is used, or a raw value.
        // NumberUtils.toLong turns an unparsable value into 0, and a missing field also yields 0.
        Object orderEntryObj = mftStock.get("orderentryid");
        if (orderEntryObj != null) {
            // Reference fields come back as DynamicObject, while plain id fields come back as
            // numbers or strings, so both shapes are handled.
            Object orderEntryId = (orderEntryObj instanceof DynamicObject) ? ((DynamicObject)orderEntryObj).getPkValue()
                : orderEntryObj;
            return NumberUtils.toLong(orderEntryId.toString());
        }
        return 0L;
    }

    private static void preCacheUnExistBFInfo(List<Map<String, Object>> bfParam) {
        // Runs only after preCacheStock has cached something. It gathers the ids of every
        // component-list entry and then finds, in one query per target entity, the downstream
        // bills already linked to these source entries and component entries.
        Map<Long, DynamicObject> stocks = STOCK_CACHE_ORDERENTRYID.get();
        if (stocks != null && stocks.size() > 0) {
            // Ids come from every cached component list, not only those of the current batch's
            // entries, so the filter is a superset.
            List<Long> stockEntryId = new ArrayList<>();
            for (DynamicObject stock : stocks.values()) {
                DynamicObjectCollection stockEntry = stock.getDynamicObjectCollection("stockentry");
                stockEntryId
                    .addAll(stockEntry.stream().map(k -> k.getLong("id")).collect(Collectors.toList()));
            }
            // 按下游领料/退料单实体分组
            Map<String, List<Map<String, Object>>> grouped = bfParam.stream().collect(Collectors.groupingBy(m -> {
                String sourcebillType = getSourcebillStr(m.get(KEY_BILLENTITY).toString());
                // Default target when the source type is not "G"; the parameter's own "targetname"
                // is not used here.
                String entityName = "im_mdc_mftproorder";
                if (StringUtils.equals("G", sourcebillType)) {
                    entityName = "im_mdc_mftreturnorder";
                }
                return entityName;
            }));
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : grouped.entrySet()) {
                List<Long> srcEntryId = new ArrayList<>();
                String pickEntityName = groupEntry.getKey();
                List<Map<String, Object>> bfInfos = groupEntry.getValue();
                for (Map<String, Object> bfInfo : bfInfos) {
                    Map<Object, Map<String, Object>> objEntryInfo =
                        (Map<Object, Map<String, Object>>)bfInfo.get("billentry");
                    for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                        // The billentry map keys are the source entry ids. They are parsed as
                        // longs, so a non-numeric key throws here.
                        srcEntryId.add(Long.parseLong(entry.getKey().toString()));
                    }
                }
                // Matches downstream rows by source entry and component entry, and excludes bills
                // that are charge-off bills or have been charged off.
                QFilter filter = new QFilter("billentry.srcbillentryid", "in", srcEntryId);
                filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryId));
                filter.and(new QFilter("ischargeoff", "=", false));
                filter.and(new QFilter("ischargeoffed", "=", false));
                // Reads a row per downstream bill entry with its source entity, the two ids and
                // the remaining return quantity. getUnExistBFInfo receives these rows later.
                DynamicObjectCollection bills = QueryServiceHelper.query(pickEntityName,
                    "billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty",
                    new QFilter[] {filter});
                for (DynamicObject bill : bills) {
                    String sourcebillentry = StockBackFlushUtils.getSourceBillType(bill);
                    String sourcebillentryid = bill.getString("billentry.srcbillentryid");
                    String stockentryid = bill.getString("billentry.mainbillentryid");
                    // Built in the same "type,sourceEntry,stockEntry" layout that dealStock uses
                    // for its lookup list. The type comes from getSourceBillType on the row, so it
                    // has to produce the same letters as getSourcebillStr for the cached rows to
                    // be found.
                    String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
                    // Several downstream rows for the same key are collected in one list, so
                    // partial pushes made earlier all count.
                    Map<String, List<DynamicObject>> pickCache = PICK_CACHE_SRCENTRYID_STOCKENTRYID.get();
                    List<DynamicObject> picks = pickCache.computeIfAbsent(idStr, k -> new ArrayList<>());
                    picks.add(bill);
                }
            }
        }

    }

    /*** 批量更新倒冲状态方法 */
    private static void batchUpdateBFStatus(List<Map<String, Object>> bfParam) {
        // Gathers every entry id across the parameters and updates statuses in one call. The
        // entity name comes from the last parameter, so the list must hold a single entity type.
        List<Object> entryIdList = new ArrayList<>(10);
        // Stays empty for an empty list, and updateBFStatusByEntryId then returns at its entity
        // check.
        String entityName = "";
        for (Map<String, Object> objInfo : bfParam) {
            entityName = (String)objInfo.get(KEY_BILLENTITY);
            Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>)objInfo.get("billentry");
            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                entryIdList.add(entry.getKey());
            }
        }
        // The ids are passed as raw keys and parsed to longs inside the callee.
        updateBFStatusByEntryId(entryIdList, entityName);
    }

    /*** 批量更新倒冲状态方法 */
    public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
        // Recomputes and stores the backflush status of source entries. getBFQty works out how
        // much each entry should backflush per component entry. getUnExistBFInfo gives what has
        // already been issued, updateStockBFStatus turns that into a status per component, and
        // updateSourceBFStatus rolls those up per source entry before writing.
        Set<String> updateSet =
            Sets.newHashSet("im_mdc_mftmanuinbill", "pom_mftorderreport", "sfc_processreportbill",
                "im_mdc_mftreturnbill", "prop_mftorderreport", "prop_processreportbill");
        // Other entities have no status field handled here and return silently.
        if (!updateSet.contains(entityName)) {
            return;
        }
        // Defaults fit im_mdc_mftmanuinbill, which uses type "A", billentry ids and
        // billentry.baseqty. The branches below change the select list, the entry key, the type
        // letter and the quantity field for the other five entities. Report bills use sumentry and
        // their completed base quantity.
        String selectString = "id,billno";
        String sourcebill = "A";
        String baseqtyName = "billentry.baseqty";
        String entryIdName = "billentry.id";
        if (entityName.equals("im_mdc_mftmanuinbill")) {
            selectString = StockBackFlushUtils.getMftInBillSelects();
        } else if (entityName.equals("pom_mftorderreport")) {
            selectString = StockBackFlushUtils.getMftOrderReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "B";
            baseqtyName = "sumentry.completbsqty";
        } else if (entityName.equals("sfc_processreportbill")) {
            selectString = StockBackFlushUtils.getSfcReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "C";
            baseqtyName = "sumentry.completbaseqty";
        } else if (entityName.equals("im_mdc_mftreturnbill")) {
            sourcebill = "G";
            selectString = StockBackFlushUtils.getMftInBillSelects();
        } else if (entityName.equals("prop_mftorderreport")) {
            selectString = StockBackFlushUtils.getMftOrderReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "H";
            baseqtyName = "sumentry.completbsqty";
        } else if (entityName.equals("prop_processreportbill")) {
            selectString = StockBackFlushUtils.getSfcReportSelects();
            entryIdName = "sumentry.id";
            sourcebill = "I";
            baseqtyName = "sumentry.completbaseqty";
        }

        // Entry ids are parsed from their string form, so Long, Integer or numeric strings are all
        // accepted.
        List<Long> entryIds =
            entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
        QFilter q = new QFilter(entryIdName, "in", entryIds);
        DynamicObjectCollection bills =
            QueryServiceHelper.query(entityName, selectString, new QFilter[] {q});
        // The four collections filled by getBFQty are billInfo (source entry to component keys),
        // bfQty (key to quantity to backflush), bfStockEntry (key to component entry) and
        // existEntryIds (all keys).
        Map<Object, Set<String>> billInfo = new HashMap<>(16);
        Map<String, BigDecimal> bfQty = new HashMap<>(16);
        Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
        List<String> existEntryIds = new ArrayList<>(10);
        // A key looks like "A,1001,2002": type letter, source entry id and component entry id.
        getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName,
            entityName);

        // Issued quantities are looked up for every key. Only the first list element is read
        // later, as the issued quantity.
        Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
        logger.info("------updateBFStatusByEntryId------unExistRes：" + unExistRes);
        Map<String, String> bfStatus = new HashMap<>(16);
        // Leaves keys without a matching component entry out of bfStatus, and updateSourceBFStatus
        // then counts them in no bucket.
        updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);
        Map<Object, String> sourceBFStatus = new HashMap<>(16);
        // Rolls the per-component statuses up to one status per source entry id.
        updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
        // 支持的单据按关闭情况修正来源分录倒冲状态
        if (BackFlushStatusUpdaterFactory.isSupported(entityName)) {
            // Close-aware statuses from the updater are merged with putAll, so they override the
            // plain roll-up for the same source entry.
            AbstractBackFlushStatusUpdater updater = BackFlushStatusUpdaterFactory.getUpdater(entityName);
            sourceBFStatus.putAll(updater.getSourceBillStatusWithClose(existEntryIds, billInfo, bfStatus));
        }
        logger.info("------updateBFStatusByEntryId------bfStatus：" + bfStatus);

        // Writes the statuses back. Ids missing from the map are set to "F".
        updateSourceBFStatusById(entryIds, sourceBFStatus, entityName, entryIdName);
    }

    /**
     * 更新来源单据倒冲状态
     *
     * @param entryIds 来源单行id
     * @param sourceBFStatus 来源单行id+倒冲状态
     */
    public static void updateSourceBFStatusById(List<Long> entryIds, Map<Object, String> sourceBFStatus,
        String entityName, String entryIdName) {
        // The select list and entry collection depend on the entity. Inbound and return bills use
        // billentry, and both report families use sumentry. Any other entity leaves both empty, so
        // callers pass one of the six names accepted by updateBFStatusByEntryId.
        StringBuilder sels = new StringBuilder();
        String billEntryKey = "";
        if (!"im_mdc_mftmanuinbill".equals(entityName) && !"im_mdc_mftreturnbill".equals(entityName)) {
            if (!"pom_mftorderreport".equals(entityName) && !"prop_mftorderreport".equals(entityName)) {
                if ("sfc_processreportbill".equals(entityName) || "prop_processreportbill".equals(entityName)) {
                    sels.append("billno,sumentry,sumentry.backflushstatus");
                    billEntryKey = "sumentry";
                }
            } else {
                sels.append("billno,sumentry,sumentry.backflushstatus");
                billEntryKey = "sumentry";
            }
        } else {
            sels.append("billno,billentry,billentry.backflushstatus");
            billEntryKey = "billentry";
        }
        // Loads whole bills that contain at least one target entry. Their other entries are loaded
        // too, but are changed only if they are in entryIds.
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, sels.toString(),
            new QFilter[] {new QFilter(entryIdName, "in", entryIds)});
        for (DynamicObject load : loads) {
            DynamicObjectCollection billentrys = load.getDynamicObjectCollection(billEntryKey);
            for (DynamicObject billentry : billentrys) {
                // The map is keyed by the entry primary key as returned by the loaded entity, so
                // the caller's keys must be of the same type, Long here.
                String bfstatus = sourceBFStatus.get(billentry.getPkValue());
                if (bfstatus != null) {
                    billentry.set("backflushstatus", bfstatus);
                } else {
                    // A requested entry that no computed status covers is marked "F", the value
                    // the roll-up log labels as not to be backflushed. Entries outside entryIds
                    // keep their current status.
                    if (entryIds.contains(billentry.getPkValue())) {
                        billentry.set("backflushstatus", "F");
                    }
                }
                logger.info("------AutoBackFlushUtils------单据[" + load.getString("billno") + "]最终设置倒冲标识为："
                    + billentry.getString("backflushstatus"));
            }
        }
        // Saves every loaded bill in one update, including entries whose status did not change.
        SaveServiceHelper.update(loads);
    }

    public static void updateSourceBFStatus(Map<Object, String> sourceBFStatus, Map<Object, Set<String>> billInfo,
        Map<String, String> bfStatus) {
        // Each source entry owns a set of "type,source,component" keys; only components with
        // positive demand were added by getBFQty.
        for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
            Object key = bill.getKey();
            Set<String> values = bill.getValue();
            // "B" is kept when no rule below matches, for example a mix of "A" and "C" or keys
            // without a status.
            String sourceStatus = "B";// 默认部分倒冲
            int aCount = 0;
            int cCount = 0;
            int fCount = 0;
            int eCount = 0;
            // Keys missing from bfStatus, or with status "B", fall into no counter, which steers
            // the result toward the "B" default.
            for (String value : values) {
                String bfstatus = bfStatus.get(value);
                if ("A".equals(bfstatus)) {
                    aCount++;
                } else if ("C".equals(bfstatus)) {
                    cCount++;
                } else if ("F".equals(bfstatus)) {
                    fCount++;
                } else if ("E".equals(bfstatus)) {
                    eCount++;
                }
            }

            // Rules are checked in order, with "F" components left out of the total. Worked cases:
            // {F,F} gives F; {F,A,A} gives A because 3-1 equals 2 A; {C,C} gives C; {C,E} gives E
            // because 2 equals 1+1; {A,C} gives B. An empty set also gives F, because 0-0 is 0.
            if (values.size() - fCount == 0) {
                sourceStatus = "F";
            } else if (values.size() - fCount == aCount) {
                sourceStatus = "A";
            } else if (values.size() - fCount == cCount) {
                sourceStatus = "C";
            } else if (values.size() - fCount == cCount + eCount) {
                sourceStatus = "E";
            }
            // Overwrites any earlier status for the same source entry id in the caller's map.
            sourceBFStatus.put(key, sourceStatus);
            logger.info("------AutoBackFlushUtils------倒冲标识统计：未倒冲A." + aCount + " 全部倒冲C." + cCount + " 不倒冲F."
                + fCount + " 超额倒冲E." + eCount);
        }
    }

    private static void updateStockBFStatus(Map<String, List<Object>> unExistRes, Map<String, BigDecimal> bfQty,
        Map<String, DynamicObject> bfStockEntry, Map<String, String> bfStatus) {
        // Only keys that getUnExistBFInfo returned and that also have a component entry get a
        // status; the rest get none.
        for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
            String key = resInfo.getKey();
            List<Object> list = resInfo.getValue();
            // Default issued quantity from the downstream-bill lookup. A usage-controlled
            // component ("B" quantity type) uses the component's own actissueqty instead.
            BigDecimal actissuebfqty = (BigDecimal)list.get(0);
            DynamicObject stockEntry = bfStockEntry.get(key);
            // The component entry is looked up before this presence check, so a missing key yields
            // null and is skipped here.
            if (bfStockEntry.containsKey(key)) {
                // 按用量控制时取组件清单的实发数量
                if ("B".equals(stockEntry.getString("qtytype"))) {
                    actissuebfqty = stockEntry.getBigDecimal("actissueqty");
                }
                // Always present for keys in bfStockEntry, since getBFQty fills both maps
                // together, and never negative because of its clamp.
                BigDecimal canbfqty = bfQty.get(key);
                // Worked cases with a required quantity of 10: issued 0 gives A, issued 4 gives B,
                // issued 10 gives C, and issued 12 gives E. A required 0 with issued 0 gives F,
                // and a required 0 with issued 3 gives E.
                if (canbfqty.compareTo(BigDecimal.ZERO) == 0 && actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
                    bfStatus.put(key, "F");
                } else if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
                    bfStatus.put(key, "A");
                } else if (actissuebfqty.compareTo(canbfqty) < 0) {// 该分录已经进行下推处理且分录行实发数 < 该分录应倒冲数
                    bfStatus.put(key, "B");
                } else if (actissuebfqty.compareTo(canbfqty) == 0) {// 该分录已经进行下推处理且分录行实发数 =
                                                                    // 该分录应倒冲数
                    bfStatus.put(key, "C");
                } else if (actissuebfqty.compareTo(canbfqty) > 0) {// 该分录已经进行下推处理且分录行实发数 > 该分录应倒冲数
                    bfStatus.put(key, "E");
                }
            }
        }
    }

    public static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
        Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
        String sourcebill, String baseqtyName, String entryIdName, String entityName) {
        // Each returned row holds the source bill row, the component entry and the component list,
        // in that order; the indexes below rely on it.
        List<List<Object>> bfBillInfo = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, null, entityName);
        logger.info("------AutoBackFlushUtils.getBFQty------bfBillInfo大小为：" + bfBillInfo.size());
        for (List<Object> grid : bfBillInfo) {
            DynamicObject bill = (DynamicObject)grid.get(0);
            DynamicObject stockEntry = (DynamicObject)grid.get(1);
            DynamicObject stockDym = (DynamicObject)grid.get(2);
            BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
            // A negative required quantity is stored as zero, so updateStockBFStatus never
            // compares against a negative value.
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                canbfqty = BigDecimal.ZERO;
            }
            Object entryId = bill.get(entryIdName);
            // A new set is created for a source entry seen for the first time and stored back at
            // the end of the iteration.
            Set<String> set = billInfo.get(entryId);
            if (set == null) {
                set = new HashSet<>(10);
            }
            Object stockentryid = stockEntry.getPkValue();
            String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
            logger.info("生产倒冲平台---idStr--" + idStr);
            // Zero-demand components are left out of the source entry's roll-up. They still get a
            // required quantity and a key so they can be looked up.
            if (stockEntry.getBigDecimal("demandqty").compareTo(BigDecimal.ZERO) > 0) {
                set.add(idStr);
            }
            // Every key is recorded, including zero-demand ones, so the issued-quantity query
            // covers them all.
            existEntryIds.add(idStr);
            bfQty.put(idStr, canbfqty);
            logger.info("------AutoBackFlushUtils------应倒冲数量为：" + sourcebill + "+" + idStr + "+" + canbfqty);
            billInfo.put(entryId, set);
            bfStockEntry.put(idStr, stockEntry);
        }
    }

    public static Map<Object, DynamicObject> batchLoadStock(List<Map<String, Object>> bfParam) {
        // Collects the order entry ids of every entry. Duplicates collapse in the set, and the ids
        // are kept as raw objects for the "in" filter.
        Set<Object> orderEntryIdList = new HashSet<>(10);
        // Starts at "pom_mftstock" and is then replaced by each parameter's "stockname", so the
        // last parameter decides the entity. An empty list keeps the default.
        String stockName = "pom_mftstock";
        for (Map<String, Object> objInfo : bfParam) {
            stockName = (String)objInfo.get("stockname");
            Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>)objInfo.get("billentry");
            for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
                Map<String, Object> value = entry.getValue();
                orderEntryIdList.add(value.get("orderentryid"));
            }
        }

        return batchLoadStockByOrderEntryId(orderEntryIdList, stockName);
    }

    // 按工单分录批量加载组件清单
    private static Map<Object, DynamicObject> batchLoadStockByOrderEntryId(Set<Object> orderEntryIdList,
        String stockName) {
        // Loads the component lists for the given order entries with a fixed field list and keys
        // them by the primary key of the referenced order entry.
        Map<Object, DynamicObject> stockMap = new HashMap<>(16);
        QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIdList);
        DynamicObject[] mftStock = BusinessDataServiceHelper.load(stockName,
            "transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,baseqty,stockentry,stockentry.cansendqty,stockentry.backflushtime,stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.qtytype",
            new QFilter[] {qfilter});
        for (DynamicObject stock : mftStock) {
            // Component lists with no order entry reference are skipped and do not appear in the
            // map.
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            if (null != orderEntry) {
                stockMap.put(orderEntry.getPkValue(), stock);
            }
        }
        return stockMap;
    }

    /**
     * 按来源单据分录逐行自动倒冲
     * 
     * @param objInfo
     * @return
     */
    private static String autoBackFlush(Map<String, Object> objInfo) {
        // Holds the error texts for this bill. The map below collects row sequence numbers by
        // outcome: dealInfo fills backFlushSuccessList and backFlushErrList, and
        // dealbackFlushErrList reads backFlushErrList and successedList.
        List<String> backFlushErrList = new ArrayList<>();// 倒冲报错信息
        // Keys are fixed strings and dealInfo and dealbackFlushErrList call get on them without
        // null checks, so all of them must be created here.
        HashMap<String, List<Integer>> backFlushParam = new HashMap<>();
        backFlushParam.put("backFlushErrList", new ArrayList<>());
        backFlushParam.put("backFlushSuccessList", new ArrayList<>());
        backFlushParam.put("partsuccess", new ArrayList<>());
        backFlushParam.put("successedList", new ArrayList<>());

        // Keyed by source entry id; each value holds seq, orderid, orderentryid and baseqty for
        // that entry.
        Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>)objInfo.get("billentry");

        // 调试日志：单据级入口
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        if (Boolean.TRUE.equals(debugLog)) {
            String billno = objInfo.get("billno") != null ? objInfo.get("billno").toString() : "null";
            String billentity =
                objInfo.get(KEY_BILLENTITY) != null ? objInfo.get(KEY_BILLENTITY).toString() : "null";
            String operationkey =
                objInfo.get("operationkey") != null ? objInfo.get("operationkey").toString() : "null";
            String orderName = objInfo.get("ordername") != null ? objInfo.get("ordername").toString() : "null";
            logger.info("[BackFlush] autoBackFlush开始处理, billno={}, billentity={}, operationkey={}, orderName={}, 分录数量={}",
                billno, billentity, operationkey, orderName, objEntryInfo != null ? objEntryInfo.size() : 0);
        }

        // "0" marks a parameter with no entries; it is merged into the per-bill result like any
        // other text.
        if (objEntryInfo == null || objEntryInfo.isEmpty()) {
            return "0";
        }

        for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
            // 调试日志：分录级别
            if (Boolean.TRUE.equals(debugLog)) {
                Map<String, Object> entryMap = entry.getValue();
                Object entryId = entry.getKey();
                Object orderentryid = entryMap.get("orderentryid");
                Object orderid = entryMap.get("orderid");
                Object baseqty = entryMap.get("baseqty");
                logger.info(
                    "[BackFlush] 处理分录, billno={}, entryId={}, orderentryid={}, orderid={}, baseqty={}",
                    objInfo.get("billno"), entryId, orderentryid, orderid, baseqty);
            }

            // "audit" means nothing to report, and dealInfo ignores it. Only entries whose order
            // is pom_mftorder or prop_mftorder actually run the component-list backflush.
            String isSuccessToStock = "audit";
            // Copies the bill-level fields and this entry's fields into one flat map, the shape
            // every later step reads.
            Map<String, Object> entryBFInfo = getEntryBFInfo(objInfo, entry.getKey());
            if ("pom_mftorder".equals(objInfo.get("ordername")) || "prop_mftorder".equals(objInfo.get("ordername"))) {
                isSuccessToStock = autoBackFlushStock(entryBFInfo);
            }
            logger.info("自动倒冲---isSuccessToStock:" + isSuccessToStock + "---entryBFInfo--" + entryBFInfo);
            // No entry object is passed, so dealInfo records sequence numbers and messages but
            // sets no status field here.
            dealInfo(isSuccessToStock, backFlushErrList, null, (String)entryBFInfo.get("operationkey"),
                (Integer)entryBFInfo.get("seq"), backFlushParam);
        }
        // Turns the collected sequence lists into summary sentences appended after the per-row
        // errors.
        dealbackFlushErrList(backFlushParam, backFlushErrList);
        // An empty list, meaning all entries succeeded or were skipped quietly, returns "" so the
        // batch result shows nothing for this bill.
        if (backFlushErrList.isEmpty()) {
            return "";
        }
        // Prefixes the bill number and a full-width colon, then the messages are joined with no
        // separator.
        return objInfo.get("billno") + "：" + getListString(backFlushErrList);
    }

    /**
     * Plain concatenation; each message carries its own punctuation from the resource strings.
     */
    private static String getListString(List<String> backFlushErrList) {
        StringBuilder sb = new StringBuilder();
        for (String str : backFlushErrList) {
            sb.append(str);
        }
        return sb.toString();
    }

    public static void dealbackFlushErrList(Map<String, List<Integer>> backFlushParam, List<String> backFlushErrList) {
        // Row numbers are joined with "、", so seqs 1 and 3 become "1、3" inside one sentence about
        // rows with nothing to backflush.
        if (!backFlushParam.get("backFlushErrList").isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("、");
            backFlushParam.get("backFlushErrList").forEach(t -> {
                stringJoiner.add(String.valueOf(t));
            });
            // The resource text contains a single %s, which receives the joined row list.
            backFlushErrList.add(String.format(ResManager.loadKDString("第%s行分录没有需要倒冲的数据。",
                "AutoBackFlushUtils_20", "scmc-mm-mdc", new Object[0]), stringJoiner));
        }
        // Same formatting for rows reported as already fully backflushed.
        if (!backFlushParam.get("successedList").isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("、");
            backFlushParam.get("successedList").forEach(t -> {
                stringJoiner.add(String.valueOf(t));
            });
            backFlushErrList.add(String.format(
                ResManager.loadKDString("第%s行分录已经全部倒冲。", "AutoBackFlushUtils_21", "scmc-mm-mdc", new Object[0]),
                stringJoiner));
        }
    }

    public static void dealInfo(String isSuccessToStock, List<String> backFlushErrList, DynamicObject entryObj,
        String operationKey, int seq, Map<String, List<Integer>> backFlushParam) {
        // "" means the push succeeded: the entry, when given, becomes "C" and the row counts as a
        // success.
        if (("").equals(isSuccessToStock)) {
            if (entryObj != null) {
                entryObj.set("backflushstatus", "C");
            }
            backFlushParam.get("backFlushSuccessList").add(seq);
        } else if ("F".equals(isSuccessToStock)) {
            if (entryObj != null) {
                entryObj.set("backflushstatus", "F");
            }
            // "F" means no component row qualified. It is reported as a row error only for the
            // manual "backflush" operation, and stays silent on audit.
            if ("backflush".equals(operationKey)) {
                backFlushParam.get("backFlushErrList").add(seq);
            }
        } else if (!"audit".equals(isSuccessToStock)) {
            // Any other text except "audit" is an error message. It is wrapped with the row
            // number, for example row 2 plus the message.
            String errorString = String.format(
                ResManager.loadKDString("第%1$s行分录 %2$s", "AutoBackFlushUtils_4", "scmc-mm-mdc", new Object[0]),
                String.valueOf(seq), isSuccessToStock);
            backFlushErrList.add(errorString);
        }
    }

    public static Map<String, Object> getEntryBFInfo(Map<String, Object> objInfo, Object pkValue) {
        // Builds a fresh map per entry, so changes made while handling one entry do not leak into
        // the next.
        Map<String, Object> bfParamMap = new HashMap<>(16);
        Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>)objInfo.get("billentry");
        Map<String, Object> map = objEntryInfo.get(pkValue);
        bfParamMap.put("id", objInfo.get("id"));
        bfParamMap.put(KEY_BILLENTITY, objInfo.get(KEY_BILLENTITY));
        bfParamMap.put("billno", objInfo.get("billno"));
        bfParamMap.put("operationkey", objInfo.get("operationkey"));
        bfParamMap.put("biztime", objInfo.get("biztime"));
        bfParamMap.put("ordername", objInfo.get("ordername"));
        bfParamMap.put("orderentry", objInfo.get("orderentry"));
        bfParamMap.put("stockname", objInfo.get("stockname"));
        bfParamMap.put("targetname", objInfo.get("targetname"));
        bfParamMap.put("botpid", objInfo.get("botpid"));
        bfParamMap.put("entryid", pkValue);
        bfParamMap.put("seq", map.get("seq"));
        bfParamMap.put("orderid", map.get("orderid"));
        bfParamMap.put("orderentryid", map.get("orderentryid"));
        bfParamMap.put("baseqty", map.get("baseqty"));
        // Process fields are copied only for process bills. For other bills processSeqAndOprNo is
        // absent, which makes getStocks bypass the caches.
        String processStr = getProcessStr();
        // 只针对工序类单据做如下处理
        if (Arrays.asList(processStr.split(",")).contains(objInfo.get(KEY_BILLENTITY).toString())
            || "prop_processreportbill".equals(objInfo.get(KEY_BILLENTITY).toString())) {
            // Process data is read at bill level from objInfo, not from the entry map, so all
            // entries of one bill share one process.
            bfParamMap.put("processseq", objInfo.get("processseq"));
            bfParamMap.put("oprno", objInfo.get("oprno"));
            bfParamMap.put("processSeqAndOprNo", getProcessNumber(objInfo));
        }
        return bfParamMap;
    }

    /*** 自动倒冲方法 */
    public static String autoBackFlushStock(Map<String, Object> backFlushBillParam) {
        // 已存在倒冲领料单时，按参数跳过或反倒冲删除后重新倒冲
        String opAudit = skipOrAutoRollback(backFlushBillParam);
        // Return values: a non-empty text from skipOrAutoRollback is returned at once, "audit"
        // means skipped, "F" means nothing qualified, and otherwise the result of
        // autoPushAndSubmit. "" from skipOrAutoRollback means existing bills were removed and
        // backflush continues.
        if (StringUtils.isNotEmpty(opAudit)) {
            return opAudit;
        }
        // 已删除的下游单据不再计入预加载的已倒冲数量
        if (opAudit != null) {
            String keyPrefix = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString()) + ","
                + backFlushBillParam.get("entryid") + ",";
            PICK_CACHE_SRCENTRYID_STOCKENTRYID.get().keySet().removeIf(key -> key.startsWith(keyPrefix));
        }
        // A null component list ends the entry quietly as "audit" rather than as an error.
        DynamicObject mftStock = getStocks(backFlushBillParam);
        if (mftStock == null) {
            return "audit";
        }
        // The transaction type carries two switches: isbackflush allows backflush on audit, and
        // backflushmore allows issuing beyond the sendable quantity.
        DynamicObject transactiontype = mftStock.getDynamicObject("transactiontypeid");
        boolean backflushmore = transactiontype.getBoolean("backflushmore");
        boolean isbackflush = transactiontype.getBoolean("isbackflush");
        List<DynamicObject> needPushList = new ArrayList<>();
        HashMap<Object, BigDecimal> defaultQtyList = new HashMap<>();
        // An audit-triggered run stops quietly when the transaction type disables backflush. The
        // manual "backflush" operation ignores this switch.
        if ("audit".equals(backFlushBillParam.get("operationkey")) && !isbackflush) {
            return "audit";
        }
        // Prefix that explains which operation failed. It stays empty for other operation keys.
        String backInfo = "";
        if ("audit".equals(backFlushBillParam.get("operationkey"))) {
            backInfo = ResManager.loadKDString("自动倒冲失败，", "AutoBackFlushUtils_6", "scmc-mm-mdc", new Object[0]);
        } else if ("backflush".equals(backFlushBillParam.get("operationkey"))) {
            backInfo = ResManager.loadKDString("倒冲失败，", "AutoBackFlushUtils_7", "scmc-mm-mdc", new Object[0]);
        }
        // Fills needPushList with component rows to push and defaultQtyList with the base quantity
        // per component entry id.
        dealStock(mftStock, backFlushBillParam, backflushmore, needPushList, defaultQtyList);

        String stockName = mftStock.getDynamicObjectType().getName();
        DynamicObject org = mftStock.getDynamicObject("org");
        Long orgid = (org == null) ? 0L : org.getLong("id");
        // Looks up the backflush rule by organisation and component-list entity. Without a
        // configured value, "1" is used; getOperateOption applies strict validation only for "0".
        Object backflushrule = StockBackFlushUtils.getBackFlushRule(orgid, stockName, "backflushrule");
        String backflushruleStr = (backflushrule == null) ? "1" : backflushrule.toString();
        BackFlushArg backFlushArg = StockBackFlushUtils.getMftproorderSystemArg("im_mdc_mftproorder");
        backFlushArg.setBackFlushRule(backflushruleStr);

        // Passed as is, so a missing configuration reaches BackFlushArg as null.
        Boolean enableBfInvQty = (Boolean)StockBackFlushUtils.getBackFlushRule(orgid, stockName, "bfinvqty");
        backFlushArg.setEnableBfInvQty(enableBfInvQty);
        String autoPushAndSubmitStr = "";
        try {
            if (!needPushList.isEmpty()) {
                autoPushAndSubmitStr =
                    autoPushAndSubmit(mftStock, needPushList, defaultQtyList, backFlushBillParam, backFlushArg);
                // autoPushAndSubmit returns "" on full success. Otherwise it returns a message, or
                // "BB@@text" when only part succeeded.
                if (!"".equals(autoPushAndSubmitStr)) {
                    String[] split = autoPushAndSubmitStr.split("@@");
                    // For "BB@@row 3 short", the failure prefix is swapped for the partial-success
                    // sentence and "row 3 short" is appended. A message with "@@" in another place
                    // keeps the failure prefix.
                    if (split.length == 2 && "BB".equals(split[0])) {
                        backInfo = ResManager.loadKDString("部分倒冲成功。", "AutoBackFlushUtils_66",
                            "scmc-mm-mdc", new Object[0]);
                        autoPushAndSubmitStr = backInfo + split[1];
                    } else {
                        autoPushAndSubmitStr = backInfo + autoPushAndSubmitStr;
                    }
                }
            } else {
                // Nothing to push becomes "F", which dealInfo reports as a row without backflush
                // data on the manual operation.
                autoPushAndSubmitStr = "F";
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // 倒冲完成后，需要将使用的预留表进行删除
            String reserveId = backFlushArg.getReserveId();
            // Runs whether the push succeeded or threw. A null, "0" or non-numeric id means no
            // reservation was created, and nothing is deleted.
            if (!"0".equals(reserveId) && NumberUtils.isNumber(reserveId)) {
                logger.error("自动倒冲BatchBackFlushBusiness--delete---reserveId：" + reserveId);
                // Deletes the reservation with the shared operate option plus the "ishasright"
                // variable.
                OperateOption deleteOption = StockBackFlushUtils.getOperateOption();
                deleteOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                OperationServiceHelper.executeOperate("delete", IM_MDC_REQRESERVE,
                    new Object[] {Long.parseLong(reserveId)}, deleteOption);
            }
        }
        return autoPushAndSubmitStr;
    }

    /** 根据来源单据分录查询下游单据，判定跳过倒冲或反倒冲删除 */
    private static String skipOrAutoRollback(Map<String, Object> backFlushBillParam) {
        // Looks up downstream bills already created from this source entry. With the "autobfskip"
        // parameter on, the entry is skipped; otherwise those bills are unaudited and deleted so
        // backflush can run again. Returns null when none exist, "audit" to skip, "" after a clean
        // removal, or an error text.
        String targetName = (String)backFlushBillParam.get("targetname");
        String sourceEntryId = backFlushBillParam.get("entryid").toString();
        // The query runs only against this entry's own target entity, so bills of another target
        // type do not count.
        Map<Long, String> existPickBillStatusMap = queryExistPickBillsBySourceEntryId(sourceEntryId, targetName);
        // 调试日志
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        if (Boolean.TRUE.equals(debugLog)) {
            String billno = backFlushBillParam.get("billno") != null ? backFlushBillParam.get("billno").toString() : "null";
            logger.info("[BackFlush] skipOrAutoRollback, billno={}, sourceEntryId={}, targetName={}, 已存在领料单数量={}",
                billno, sourceEntryId, targetName, existPickBillStatusMap.size());
            if (!existPickBillStatusMap.isEmpty()) {
                logger.info("[BackFlush] 已存在领料单详情, billno={}, sourceEntryId={}, existPickBillStatusMap={}",
                    billno, sourceEntryId, existPickBillStatusMap);
            }
        }
        // null, not "", so that the caller's isNotEmpty check treats "no existing bills" and
        // "removed" the same way.
        if (existPickBillStatusMap.isEmpty()) {
            return null;
        }
        // Only Boolean.TRUE skips; null or false leads to removal.
        Boolean autoBfSkip = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "autobfskip");
        if (Boolean.TRUE.equals(autoBfSkip)) {
            // 存在下游单据且参数开启时，直接返回跳过倒冲
            logger.info("autobfskip=true，来源分录[" + sourceEntryId + "]已存在倒冲领料单，跳过倒冲。");
            // "audit" is the quiet-skip value that dealInfo does not report.
            return "audit";
        } else {
            logger.info("autobfskip=false，来源分录[" + sourceEntryId + "]已存在倒冲领料单，尝试反倒冲删除后重新倒冲。");
            // 反审核及删除不参与外部事务
            try (TXHandle txHandle = TX.notSupported();) {
                // The try-with-resources closes the transaction handle once the removal returns.
                return deleteExistPickBills(existPickBillStatusMap, targetName);
            }
        }
    }

    /** 根据来源分录查找已存在的下游单据id及单据状态 */
    private static Map<Long, String> queryExistPickBillsBySourceEntryId(String sourceEntryId, String targetName) {
        // Insertion-ordered map of downstream bill id to bill status. It is empty when the target
        // entity or source entry id is blank.
        Map<Long, String> result = new LinkedHashMap<>(4);
        // Blank inputs skip the query; callers then take the "nothing exists" path.
        if (StringUtils.isBlank(targetName) || StringUtils.isBlank(sourceEntryId)) {
            return result;
        }
        // The source entry id must be numeric; Long.parseLong throws otherwise.
        QFilter filter = new QFilter("billentry.srcbillentryid", "=", Long.parseLong(sourceEntryId));
        filter.and(new QFilter("ischargeoff", "=", false));
        filter.and(new QFilter("ischargeoffed", "=", false));

        // The DataSet is closed by try-with-resources even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryExistPickBills", targetName, "id,billstatus",
            filter.toArray(), null);) {
            for (Row row : dataSet) {
                result.put(row.getLong("id"), row.getString("billstatus"));
            }
        }
        return result;
    }

    /** 反审核或删除倒冲下游单据 */
    private static String deleteExistPickBills(Map<Long, String> existPickBillStatusMap, String targetName) {
        // Bills in status "C" are unaudited first. Those that unaudit successfully join the other
        // bills; the submitted ones among them are unsubmitted, then all are deleted in one call.
        // The first failure stops the process and returns its message; "" means every bill was
        // removed.
        OperateOption option = StockBackFlushUtils.getOperateOption();
        Set<Object> auditedIds = new HashSet<>(existPickBillStatusMap.size());
        Set<Object> notAuditIds = new HashSet<>(existPickBillStatusMap.size());
        for (Map.Entry<Long, String> entry : existPickBillStatusMap.entrySet()) {
            // Status "C" is the only one sent through unaudit; any other status, including blank,
            // goes on to unsubmit (only "B") and delete.
            if ("C".equals(entry.getValue())) {
                auditedIds.add(entry.getKey());
            } else {
                notAuditIds.add(entry.getKey());
            }
        }
        if (!auditedIds.isEmpty()) {
            // Unaudits all audited bills in one call with the shared operate option.
            OperationResult unAuditResult =
                OperationServiceHelper.executeOperate("unaudit", targetName, auditedIds.toArray(), option);
            if (!unAuditResult.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                String message = unAuditResult.getMessage();
                errMsg.append(message).append("\r\n");
                for (IOperateInfo info : unAuditResult.getAllErrorOrValidateInfo()) {
                    errMsg.append(info.getTitle()).append(",").append(info.getMessage());
                }
                logger.info("autobfskip=false，反审核倒冲领料单失败：" + errMsg);
                return String.format(
                    ResManager.loadKDString("反审核删除已有倒冲领料单失败：%s", "AutoBackFlushUtils_67", "scmc-mm-mdc", new Object[0]),
                    errMsg);
            }
            // Only bills that unaudited successfully join the delete set. With a failed result the
            // method has already returned, so this runs only when unaudit succeeded.
            notAuditIds.addAll(unAuditResult.getSuccessPkIds());
        }
        // 反审核后(已提交)及原已提交的单据先撤销提交，才能删除
        Object[] submittedIds = notAuditIds.stream().filter(id -> "B".equals(existPickBillStatusMap.get(id))
            || "C".equals(existPickBillStatusMap.get(id))).toArray();
        if (submittedIds.length > 0) {
            OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", targetName, submittedIds, option);
            if (!unSubmitResult.isSuccess()) {
                logger.info("autobfskip=false，撤销倒冲领料单失败：" + getErrDetail(unSubmitResult));
                return String.format(
                    ResManager.loadKDString("反审核删除已有倒冲领料单失败：%s", "AutoBackFlushUtils_67", "scmc-mm-mdc", new Object[0]),
                    getErrDetail(unSubmitResult));
            }
        }
        // When only audited bills existed and all unaudited, this set holds exactly those ids.
        if (!notAuditIds.isEmpty()) {
            OperationResult delResult =
                OperationServiceHelper.executeOperate("delete", targetName, notAuditIds.toArray(), option);
            if (!delResult.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                String message = delResult.getMessage();
                errMsg.append(message).append("\r\n");
                for (IOperateInfo info : delResult.getAllErrorOrValidateInfo()) {
                    errMsg.append(info.getTitle()).append(",").append(info.getMessage());
                }
                logger.info("autobfskip=false，删除倒冲领料单失败：" + errMsg);
                return String.format(
                    ResManager.loadKDString("反审核删除已有倒冲领料单失败：%s", "AutoBackFlushUtils_67", "scmc-mm-mdc", new Object[0]),
                    errMsg);
            }
        }
        // "" tells autoBackFlushStock to continue with a fresh backflush.
        return "";
    }

    private static DynamicObject getStocks(Map<String, Object> backFlushBillParam) {
        // The order entry id must be a Long, and the flag key is built from it exactly as
        // clearRedisFlag does.
        Long orderEntryId = (Long)backFlushBillParam.get("orderentryid");
        String cacheKey = STOCK_CACHE_KEY + orderEntryId;
        // Non-null only for process bills, via getEntryBFInfo; that selects the cached path below.
        String processSeqAndOprNo = (String)backFlushBillParam.get("processSeqAndOprNo");
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        if (Boolean.TRUE.equals(debugLog)) {
            String billno = backFlushBillParam.get("billno") != null ? backFlushBillParam.get("billno").toString() : "null";
            String entryid = backFlushBillParam.get("entryid") != null ? backFlushBillParam.get("entryid").toString() : "null";
            String stockName = (String)backFlushBillParam.get("stockname");
            logger.info("[BackFlush] getStocks开始, billno={}, entryid={}, orderEntryId={}, stockName={}, processSeqAndOprNo={}",
                billno, entryid, orderEntryId, stockName, processSeqAndOprNo);
        }

        // 只针对工序类单据做处理
        if (processSeqAndOprNo != null) {
            // True when this process has already been flagged for the order entry in this batch,
            // meaning an earlier run may have changed issued quantities.
            boolean exist = cache.contains(cacheKey, processSeqAndOprNo);
            Map<Long, DynamicObject> stocksMap = STOCK_CACHE_ORDERENTRYID.get();
            DynamicObject stockCache = stocksMap.get(orderEntryId);
            // 未缓存或同一工序已处理过时重新加载最新的组件清单
            if (stockCache == null || exist) {
                // Worked sequence for order entry E and processes P1, P2, P1. The first P1 uses
                // the preloaded list and flags {P1}. P2 uses the cache and flags {P1,P2}. The
                // repeated P1 finds its flag, reloads the list, clears the whole key, then flags
                // {P1} again.
                DynamicObject stock = null;
                QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
                DynamicObject[] mftStocks = BusinessDataServiceHelper.load(
                    (String)backFlushBillParam.get("stockname"),
                    getSelectPro((String)backFlushBillParam.get("stockname")), new QFilter[] {qfilter});
                if (mftStocks != null && mftStocks.length > 0) {
                    stock = mftStocks[0];
                }
                // Removing the key drops the flags of every process of this order entry, not only
                // the repeated one.
                if (exist) {
                    cache.remove(cacheKey);
                }
                // A failed reload keeps the old cached list and sets no flag, so the next lookup
                // for this process reloads again.
                if (stock != null) {// 加载结果不为空时标记工序并缓存
                    cache.put(cacheKey, processSeqAndOprNo, processSeqAndOprNo, STOCK_TIMEOUT);
                    stocksMap.put(orderEntryId, stock);
                }
            } else {// 已缓存且该工序未处理过，直接使用缓存并标记工序
                // A first visit to a process trusts the preloaded list and only records the flag.
                cache.put(cacheKey, processSeqAndOprNo, processSeqAndOprNo, STOCK_TIMEOUT);
            }
            // Read back from the map so that a reload stored above is returned; null when nothing
            // was cached or loaded.
            return STOCK_CACHE_ORDERENTRYID.get().get(orderEntryId);
        } else {
            // Non-process bills always load the latest component list and never touch the caches
            // or flags.
            DynamicObject stock = null;
            QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
            DynamicObject[] mftStocks = BusinessDataServiceHelper.load(
                (String)backFlushBillParam.get("stockname"),
                getSelectPro((String)backFlushBillParam.get("stockname")), new QFilter[] {qfilter});
            if (mftStocks != null && mftStocks.length > 0) {
                stock = mftStocks[0];
            }
            return stock;
        }

    }

    // 组件清单加载字段
    private static String getSelectPro(String name) {
        // Shared field list for every component-list load in this class. "beginworkbf" is added
        // only for pom_mftstock and prop_mftstock, matching qualityJudge, which reads that field
        // only for those two entities.
        String fields =
            "org,transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,baseqty,stockentry,stockentry.cansendqty"
                + ",stockentry.backflushtime,stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty"
                + ",stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,"
                + "stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.qtytype,stockentry.processseq,stockentry.oprno";
        // Any other component-list entity gets the base list, and qualityJudge treats its
        // start-of-work flag as false.
        if ("pom_mftstock".equals(name) || "prop_mftstock".equals(name)) {
            return fields + ",stockentry.beginworkbf";
        }
        return fields;
    }

    private static void dealStock(DynamicObject mftStock, Map<String, Object> backFlushBillParam, boolean backflushmore,
        List<DynamicObject> needPushList, HashMap<Object, BigDecimal> defaultQtyList) {
        // 确定需要下推的组件清单分录及倒冲数量
        BigDecimal baseQty = mftStock.getBigDecimal("baseqty");// 订单数量
        // Every component entry is judged in collection order; the order of needPushList follows
        // it.
        DynamicObjectCollection stockEntry = mftStock.getDynamicObjectCollection("stockentry");
        // Source entry id as text, used as the middle part of every lookup key below.
        String sourceEntryid = backFlushBillParam.get("entryid").toString();// 来源单据分录ID
        String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());

        // 调试日志：组件清单分录处理入口
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        if (Boolean.TRUE.equals(debugLog)) {
            String billno = backFlushBillParam.get("billno") != null ? backFlushBillParam.get("billno").toString() : "null";
            String billentity = backFlushBillParam.get(KEY_BILLENTITY) != null ? backFlushBillParam.get(KEY_BILLENTITY).toString() : "null";
            logger.info("[BackFlush] dealStock开始, billno={}, sourceEntryid={}, sourcebillentry={}, 组件清单分录数量={}, 工单基本数量(baseQty)={}",
                billno, sourceEntryid, sourcebillentry, stockEntry.size(), baseQty);
        }

        // One key per component entry, for example "C,1001,2002" for a type "C" source entry 1001
        // and component entry 2002.
        List<String> existEntryIds = new ArrayList<>(10);
        // 来源单据类型+来源分录id+组件清单分录id，作为已倒冲数量查询键
        for (int j = 0; j < stockEntry.size(); j++) {
            existEntryIds
                .add(sourcebillentry + "," + sourceEntryid + "," + stockEntry.get(j).getPkValue().toString());
        }
        // 调试日志：已倒冲数量查询
        if (Boolean.TRUE.equals(debugLog)) {
            logger.info("[BackFlush] 查询已倒冲数量, existEntryIds={}", existEntryIds);
        }
        // When the batch preloaded component lists, existing downstream rows come from the pick
        // cache and no query runs. Otherwise getUnExistBFInfo queries by key.
        Map<String, List<Object>> unExistRes =
            STOCK_CACHE_ORDERENTRYID.get().size() > 0
                ? StockBackFlushUtils.getUnExistBFInfo(existEntryIds, PICK_CACHE_SRCENTRYID_STOCKENTRYID.get())
                : StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
        // 调试日志：已倒冲结果
        if (Boolean.TRUE.equals(debugLog)) {
            logger.info("[BackFlush] 已倒冲数量查询结果, unExistRes={}", unExistRes);
        }
        String processStr = getProcessStr();
        String processseqAndoprno = getProcessNumber(backFlushBillParam);
        for (int j = 0; j < stockEntry.size(); j++) {
            DynamicObject mftstockEntryObj = stockEntry.get(j);
            HashMap<String, Object> judgeParam = new HashMap<>();
            // A missing key means nothing has been backflushed yet for this pair, and qualityJudge
            // compares against zero.
            List<Object> list = unExistRes.get(sourcebillentry + "," + sourceEntryid + ","
                + stockEntry.get(j).getPkValue().toString());
            if (list == null) {
                judgeParam.put("baseBFQty", BigDecimal.ZERO);
            } else {
                judgeParam.put("baseBFQty", list.get(0));
            }

            judgeParam.put("mftstockEntryObj", mftstockEntryObj);
            // The source entry's base quantity, cast directly, so it must be a BigDecimal.
            judgeParam.put("accQty", (BigDecimal)backFlushBillParam.get("baseqty"));
            judgeParam.put("baseQty", baseQty);
            judgeParam.put("backflushmore", backflushmore);
            // Returns isPass and, when true, qualitydefault, the base quantity to issue for this
            // component entry.
            HashMap<String, Object> judgeResult = qualityJudge(judgeParam, backFlushBillParam);

            // Runs after the judgement and before isPass is read. It gets the result map, the
            // judge inputs and the entry parameters.
            TailDiffBackFlushHelper.excuteAuto(judgeResult, judgeParam, backFlushBillParam);

            // Unboxed directly; every return path of qualityJudge sets isPass.
            boolean isPass = (boolean)judgeResult.get("isPass");

            // 调试日志：组件清单分录判断详情
            if (Boolean.TRUE.equals(debugLog)) {
                logger.info(
                    "[BackFlush] 组件清单分录判断, billno={}, sourceEntryid={}, stockEntryId={}, processseq={}, oprno={}, demandqty={}, cansendqty={}, actissueqty={}, feedingqty={}, backflushtime={}, isbackflush={}, issuemode={}, qtytype={}, overissuecontrl={}, isPass={}, qualitydefault={}, baseBFQty={}, processseqAndoprno={}",
                    backFlushBillParam.get("billno"), sourceEntryid, mftstockEntryObj.getPkValue(),
                    mftstockEntryObj.get("processseq"), mftstockEntryObj.get("oprno"),
                    mftstockEntryObj.get("demandqty"), mftstockEntryObj.get("cansendqty"),
                    mftstockEntryObj.get("actissueqty"), mftstockEntryObj.get("feedingqty"),
                    mftstockEntryObj.get("backflushtime"), mftstockEntryObj.get("isbackflush"),
                    mftstockEntryObj.get("issuemode"), mftstockEntryObj.get("qtytype"),
                    mftstockEntryObj.get("overissuecontrl"), isPass,
                    isPass ? judgeResult.get("qualitydefault") : BigDecimal.ZERO, list != null ? list.get(0) : BigDecimal.ZERO,
                    processseqAndoprno);
            }

            if (isPass) {
                // For process bills, only components of the same process are pushed, matched on
                // "processseq@@oprno"; for example "1@@20" must equal the bill's "1@@20".
                if (Arrays.asList(processStr.split(","))
                    .contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) { // 只针对工序类单据做处理
                    // A null processseq on the component gives "null@@20", which matches only a
                    // bill whose processseq is also null.
                    String stockProcessseqAndoprno = mftstockEntryObj.get("processseq") + "@@" + mftstockEntryObj.get("oprno");
                    if (stockProcessseqAndoprno.equals(processseqAndoprno)) {
                        needPushList.add(mftstockEntryObj);
                    } else if (Boolean.TRUE.equals(debugLog)) {
                        logger.info(
                            "[BackFlush] 组件清单分录跳过(工序号不匹配), billno={}, stockEntryId={}, stockProcessseqAndoprno={}, processseqAndoprno={}",
                            backFlushBillParam.get("billno"), mftstockEntryObj.getPkValue(), stockProcessseqAndoprno, processseqAndoprno);
                    }
                } else if ("prop_processreportbill".equals(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
                    // prop_processreportbill carries no process sequence, so only "@@oprno" is
                    // compared.
                    String stockProcessseqAndoprno = "@@" + mftstockEntryObj.get("oprno");
                    if (stockProcessseqAndoprno.equals(processseqAndoprno)) {
                        needPushList.add(mftstockEntryObj);
                    } else if (Boolean.TRUE.equals(debugLog)) {
                        logger.info(
                            "[BackFlush] 组件清单分录跳过(流程工序号不匹配), billno={}, stockEntryId={}, stockProcessseqAndoprno={}, processseqAndoprno={}",
                            backFlushBillParam.get("billno"), mftstockEntryObj.getPkValue(), stockProcessseqAndoprno, processseqAndoprno);
                    }
                } else {
                    // Non-process bills push every component that passed the judgement.
                    needPushList.add(mftstockEntryObj);
                }
                // Recorded for every passing component, including those skipped for a process
                // mismatch. Only rows in needPushList are pushed, and handleTarget looks
                // quantities up by pushed row.
                BigDecimal qualitydefault = (BigDecimal)judgeResult.get("qualitydefault");
                defaultQtyList.put(mftstockEntryObj.getPkValue(), qualitydefault);
            }
        }

        // 调试日志：dealStock处理结果
        if (Boolean.TRUE.equals(debugLog)) {
            List<Object> needPushEntryIds = new ArrayList<>(needPushList.size());
            for (DynamicObject obj : needPushList) {
                needPushEntryIds.add(obj.getPkValue());
            }
            logger.info(
                "[BackFlush] dealStock完成, billno={}, sourceEntryid={}, 需下推组件清单分录ids={}, defaultQtyList={}",
                backFlushBillParam.get("billno"), sourceEntryid, needPushEntryIds, defaultQtyList);
        }
    }

    /*** 获取工序序号 */
    private static String getProcessNumber(Map<String, Object> backFlushBillParam) {
        // Worked cases: processseq 1 and oprno 20 give "1@@20"; prop_processreportbill gives
        // "@@20"; any other entity gives "". Process fields are read from the bill-level map.
        String processStr = getProcessStr();
        String processSeqAndOprNo = "";
        if (Arrays.asList(processStr.split(","))
            .contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) { // 只针对工序类单据做处理
            // A missing field is written as "null" by string concatenation, not skipped.
            processSeqAndOprNo = backFlushBillParam.get("processseq") + "@@" + backFlushBillParam.get("oprno");
        } else if ("prop_processreportbill".equals(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
            processSeqAndOprNo = "@@" + backFlushBillParam.get("oprno");
        }
        return processSeqAndOprNo;
    }

    /*** 获取工序类单据实体 */
    private static String getProcessStr() {
        // Three process entities, returned comma-separated for split and contains checks.
        // prop_processreportbill is not in this list and is tested separately wherever process
        // logic applies.
        StringBuilder processStr = new StringBuilder();
        processStr.append("sfc_processreportbill,").append("sfc_protransferbill,").append("sfc_manftech");
        return processStr.toString();
    }

    /*** 获取来源单据类型 */
    static String getSourcebillStr(String entityname) {
        // Maps a source entity to its one-letter type used in all lookup keys: pom_mftorderreport
        // B, sfc_processreportbill C, sfc_protransferbill D, sfc_manftech F,
        // prop_processreportbill I, im_mdc_mftreturnbill G. Every other entity falls back to A.
        String sourcebillStr = "A";
        if ("pom_mftorderreport".equals(entityname)) {
            sourcebillStr = "B";
        } else if ("sfc_processreportbill".equals(entityname)) {
            sourcebillStr = "C";
        } else if ("sfc_protransferbill".equals(entityname)) {
            sourcebillStr = "D";
        } else if ("sfc_manftech".equals(entityname)) {
            sourcebillStr = "F";
        } else if ("prop_processreportbill".equals(entityname)) {
            sourcebillStr = "I";
        } else if ("im_mdc_mftreturnbill".equals(entityname)) {
            sourcebillStr = "G";
        }
        return sourcebillStr;
    }

    /*** 下推+保存+提交领料单方法 */
    private static String autoPushAndSubmit(DynamicObject mftStock, List<DynamicObject> needPushList,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam, BackFlushArg backFlushArg) {
        // Push, adjust, filter, save, submit, audit, then roll back whatever was saved but not
        // audited. execErrorMsg gathers hard errors and partmsg gathers partial-filter messages.
        // The "0"/"1" flags ispart, savepart, auditpart and auditsuccess decide at the end which
        // messages to return and whether to prefix "BB@@".
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        PushArgs pushArgs = new PushArgs();
        StringBuilder execErrorMsg = new StringBuilder();// 错误信息
        StringBuilder partmsg = new StringBuilder();
        // Set to "1" when a matching, reservation or inventory step dropped only part of the rows.
        String ispart = "0"; // 1-部分 0-全部
        String savepart = "0";
        String auditpart = "0";
        String auditsuccess = "0";
        String targetBillName = (String)backFlushBillParam.get("targetname");
        pushArgs.setSourceEntityNumber((String)backFlushBillParam.get("stockname"));// 来源单主业务实体
        pushArgs.setTargetEntityNumber(targetBillName);// 目标单主业务实体
        // The push runs without the rights check, as system-driven backflush.
        pushArgs.setHasRight(false);
        pushArgs.setRuleId((String)backFlushBillParam.get("botpid"));// BOTP规则 基于来源单据分录
        pushArgs.setBuildConvReport(true);// 生成转换报告
        List<ListSelectedRow> needPushRows = new ArrayList<>(needPushList.size());
        // Each selected row points at the same component list and at one component entry under
        // "stockentry", so the BOTP rule works on the entry level.
        for (DynamicObject needPushEntry : needPushList) {
            ListSelectedRow selectedRow = new ListSelectedRow(mftStock.getPkValue());
            selectedRow.setEntryEntityKey("stockentry");
            selectedRow.setEntryPrimaryKeyValue(needPushEntry.getPkValue());
            needPushRows.add(selectedRow);
        }

        // Returns a message rather than pushing an empty selection.
        if (needPushRows.isEmpty()) {
            return ResManager.loadKDString("对应的组件清单没有需要倒冲的数据。", "AutoBackFlushUtils_10", "scmc-mm-mdc",
                new Object[0]);
        }

        pushArgs.setSelectedRows(needPushRows);

        // 调试日志：BOTP下推
        if (Boolean.TRUE.equals(debugLog)) {
            String billno = backFlushBillParam.get("billno") != null ? backFlushBillParam.get("billno").toString() : "null";
            String sourceEntryid = backFlushBillParam.get("entryid") != null ? backFlushBillParam.get("entryid").toString() : "null";
            String stockName = (String)backFlushBillParam.get("stockname");
            String botpId = (String)backFlushBillParam.get("botpid");
            List<Object> pushEntryIds = new ArrayList<>(needPushList.size());
            for (DynamicObject obj : needPushList) {
                pushEntryIds.add(obj.getPkValue());
            }
            logger.info("[BackFlush] BOTP下推开始, billno={}, sourceEntryid={}, sourceEntity={}, targetEntity={}, botpRuleId={}, mftStockId={}, 下推组件清单分录ids={}",
                billno, sourceEntryid, stockName, targetBillName, botpId, mftStock.getPkValue(), pushEntryIds);
        }

        // BOTP builds target bills in memory; nothing is saved until the save operation below.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);// 下推单据
        StringBuilder errMessage = new StringBuilder();
        errMessage.append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }
        // A null result message is appended as the text "null". For example, null with no failure
        // text gives "null", which counts as success, while null plus a failure text gives
        // "null..." and counts as an error.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            if (StringUtils.equals("im_mdc_mftreturnorder", targetBillName)) {
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("下推退料单失败：%s", "AutoBackFlushUtils_26", "scmc-mm-mdc", new Object[0]),
                    errMessage));
            } else {
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("下推领料单失败：%s", "AutoBackFlushUtils_11", "scmc-mm-mdc", new Object[0]),
                    errMessage));
            }
        }

        OperationResult saveResult = new OperationResult();
        OperationResult submitResult = new OperationResult();
        // Kept as empty results when later steps do not run, so afterHandleMftProorder always
        // receives non-null objects.
        OperationResult auditResult = new OperationResult();// 需要初始化，后续步骤未执行时仍传给扩展插件
        List<Object> auditSuccessPkIds = new ArrayList<>(16);
        // Every later step runs only while execErrorMsg is still blank; the first hard error skips
        // the rest.
        if (StringUtils.isBlank(execErrorMsg.toString())) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetBillName);

            // Materializes the pushed target bills, resolving references through
            // BusinessDataReader.loadRefence.
            List<DynamicObject> targetBillObjs =
                pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // Sets quantities and source links before the extension hook, the warehouse lookup and
            // the filters, so all of them see the final source fields.
            handleTarget(targetBillObjs, defaultQtyList, backFlushBillParam);

            // 调试日志：BOTP下推结果
            if (Boolean.TRUE.equals(debugLog)) {
                String billno = backFlushBillParam.get("billno") != null ? backFlushBillParam.get("billno").toString() : "null";
                String sourceEntryid = backFlushBillParam.get("entryid") != null ? backFlushBillParam.get("entryid").toString() : "null";
                logger.info(
                    "[BackFlush] BOTP下推结果, billno={}, sourceEntryid={}, 生成领料单数量={}",
                    billno, sourceEntryid, targetBillObjs.size());
                for (int ti = 0; ti < targetBillObjs.size(); ti++) {
                    DynamicObject targetBill = targetBillObjs.get(ti);
                    DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("billentry");
                    // 拼接该领料单所有分录的关键信息
                    StringBuilder entryInfo = new StringBuilder();
                    if (entries != null) {
                        for (DynamicObject entry : entries) {
                            entryInfo.append("{srcbillentryid=").append(entry.get("srcbillentryid"))
                                .append(", srcbillid=").append(entry.get("srcbillid"))
                                .append(", srcbillnumber=").append(entry.get("srcbillnumber"))
                                .append(", srcbillentity=").append(entry.get("srcbillentity"))
                                .append(", mainbillentryid=").append(entry.get("mainbillentryid"))
                                .append(", baseqty=").append(entry.get("baseqty"))
                                .append(", qty=").append(entry.get("qty"))
                                .append(", material=").append(entry.getDynamicObject("material") != null ? entry.getDynamicObject("material").getPkValue() : "null")
                                .append("},");
                        }
                    }
                    logger.info(
                        "[BackFlush] 生成领料单[{}], billno={}, sourceEntryid={}, 分录详情=[{}]",
                        ti, billno, sourceEntryid, entryInfo);
                }
            }

            // The extension may change the target bills or quantities before the warehouse setup
            // is read.
            beforeSaveHandTargetExt(mftStock, targetBillObjs, defaultQtyList, backFlushBillParam);

            // 查询仓库设置
            Map<String, List<Boolean>> warehouseMap = StockBackFlushUtils.queryWareHouseSetUp(targetBillObjs);
            // Warehouse settings for the target bills are stored on the argument for the matching
            // and inventory steps.
            backFlushArg.setWarehouseMap(warehouseMap);

            List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
            // Only bills flagged "isautomatch" go through matching rules. They are taken out,
            // processed, then put back at the end of the list.
            for (DynamicObject targetBillObj : targetBillObjs) {
                boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
                if (isAutoMatch) {
                    needBackFlushTargetBills.add(targetBillObj);
                }
            }
            if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
                // Removing them first means the rule step works on a separate list; bills it
                // removes from that list do not come back.
                targetBillObjs.removeAll(needBackFlushTargetBills);
                // 按匹配规则处理需自动匹配的领料单
                String ruleRes =
                    StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, "false", null, null, backFlushArg);
                // Matched bills are appended after the non-matched ones, so bill order can change.
                if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
                    targetBillObjs.addAll(needBackFlushTargetBills);
                }
                // If matching left no bills at all, its message becomes a hard error. If some
                // bills remain, the same message only marks a partial result.
                if (targetBillObjs == null || targetBillObjs.isEmpty()) {
                    if (!"".equals(ruleRes)) {
                        execErrorMsg.append(ruleRes);
                    }
                } else if (!"".equals(ruleRes)) {
                    ispart = "1";
                    partmsg.append(ruleRes);
                }
            }

            if (StringUtils.isBlank(execErrorMsg.toString())) {
                String billName = (String)backFlushBillParam.get("targetname");
                // Only Boolean.TRUE enables reservations; null becomes false below.
                Boolean execreserve =
                    StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "execreserve");
                logger.info("生产倒冲平台批次倒冲,启用预留参数execreserve：" + execreserve);
                execreserve = (execreserve == null) ? Boolean.FALSE : execreserve;
                backFlushArg.setExecreserve(execreserve ? "true" : "false");
                // Read back from the argument, so what BackFlushArg reports decides the path.
                execreserve = backFlushArg.getExecReserveBoolean();
                String reserveid = "0";
                Map<Long, BigDecimal> partErrorMap = new HashMap<>(16);

                // Applied to the final bill list before reservation or inventory filtering.
                NoUpdateInvFieldsHelper.setNoUpdateFields4Dyc(targetBillObjs.toArray(new DynamicObject[0]));

                // 如果开启预留，则走预留，否则走可用量
                if (null != execreserve && true == execreserve
                    && "im_mdc_mftproorder".equalsIgnoreCase(billName)) {
                    // Reservation path, for im_mdc_mftproorder targets only. dealProorderReserve
                    // may drop bills or rows it cannot reserve and reports them in "errorstr".
                    long startTime = System.currentTimeMillis();
                    logger.info("自动倒冲预留功能,先共" + targetBillObjs.size() + "条，");
                    // 生产倒冲平台过滤预留
                    Map<String, Object> reserveResult =
                        dealProorderReserve(targetBillObjs, partErrorMap, backFlushArg);
                    // The reservation id is stored on the argument so that autoBackFlushStock's
                    // finally block can delete the reservation later.
                    if (reserveResult != null && reserveResult.size() > 0) {
                        reserveid = (String)reserveResult.get("reserveid");
                        backFlushArg.setReserveId(reserveid);
                        if (reserveResult.containsKey("errorstr")) {
                            String reservemsg = (String)reserveResult.get("errorstr");
                            // As with matching, an empty list turns the reservation message into a
                            // hard error, while a non-empty list makes it partial.
                            if (targetBillObjs == null || targetBillObjs.isEmpty()) {
                                if (!"".equals(reservemsg)) {
                                    execErrorMsg.append(reservemsg);
                                }
                            } else if (!"".equals(reservemsg)) {
                                ispart = "1";
                                partmsg.append(reservemsg);
                            }
                        }
                    }
                    logger.info("自动倒冲预留功能,后共" + targetBillObjs.size() + "条，,耗时：" + (System.currentTimeMillis() - startTime));
                } else if ("im_mdc_mftproorder".equalsIgnoreCase(billName)) {
                    // 按即时库存过滤领料单分录
                    long startTime = System.currentTimeMillis();
                    logger.info("生产倒冲平台即时库存过滤,先共" + targetBillObjs.size() + "条，");
                    // Without reservations, pick bills are trimmed to current on-hand inventory
                    // instead. Other targets, such as return orders, skip both filters.
                    String queryinvStr =
                        StockBackFlushUtils.dealInvRealbalance2(targetBillObjs, null, null, backFlushArg);
                    // Same rule: an empty list turns the inventory message into a hard error,
                    // otherwise partial.
                    if (targetBillObjs == null || targetBillObjs.isEmpty()) {
                        if (!"".equals(queryinvStr)) {
                            execErrorMsg.append(queryinvStr);
                        }
                    } else if (!"".equals(queryinvStr)) {
                        ispart = "1";
                        partmsg.append(queryinvStr);
                    }
                    logger.info("生产倒冲平台即时库存过滤,后共" + targetBillObjs.size() + "条，,耗时："
                        + (System.currentTimeMillis() - startTime));
                }

                // 来源分录id+组件清单分录id对应的基本数量
                Map<String, BigDecimal> billCanbfqty = new HashMap<>(targetBillObjs.size());
                // Builds a map from "sourceEntryId@componentEntryId" to base quantity, for example
                // "1001@2002" -> 5. The first part is the source bill entry set by handleTarget. A
                // repeated key keeps the last quantity.
                for (DynamicObject targetBillObj : targetBillObjs) {
                    DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
                    for (DynamicObject billentry : coll) {
                        // getString on the id fields gives their text form, so keys stay stable
                        // whatever number type the fields hold.
                        String billKey =
                            billentry.getString("srcbillentryid") + "@" + billentry.getString("mainbillentryid");
                        billCanbfqty.put(billKey, billentry.getBigDecimal("baseqty"));
                    }
                }
                // Passed to the save operation as JSON in an option variable, not as a field on
                // the bill.
                String billCanbfqtyStr = JSON.toJSONString(billCanbfqty);

                if (StringUtils.isBlank(execErrorMsg.toString())) {
                    // Built from the backflush rule, so strict validation applies only under the
                    // whole-bill rule.
                    OperateOption saveOption = getOperateOption(backFlushArg);
                    saveOption.setVariableValue("billCanbfqtyStr", billCanbfqtyStr);
                    // Asks the save operation to assign serial numbers automatically.
                    saveOption.setVariableValue("needSnAutoAssign", "true");
                    // A save can partly succeed; the successful ids carry on to submit even when
                    // isSuccess is false.
                    saveResult = OperationServiceHelper.executeOperate("save", billName,
                        targetBillObjs.toArray(new DynamicObject[0]), saveOption);
                    List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
                    if (!saveResult.isSuccess()) {
                        if ("im_mdc_mftreturnorder".equals(billName)) {
                            execErrorMsg
                                .append(
                                    String.format(
                                        ResManager.loadKDString("保存退料单失败：%s", "AutoBackFlushUtils_22",
                                            "scmc-mm-mdc", new Object[0]),
                                        getErrDetail(saveResult)));
                        } else {
                            execErrorMsg
                                .append(
                                    String.format(
                                        ResManager.loadKDString("保存领料单失败：%s", "AutoBackFlushUtils_12",
                                            "scmc-mm-mdc", new Object[0]),
                                        getErrDetail(saveResult)));
                        }
                    }

                    // "1" here means some bills saved and others did not.
                    if (!saveResult.isSuccess() && saveSuccessPkIds != null && saveSuccessPkIds.size() > 0) {
                        savepart = "1";
                    }

                    // Everything from here works only on ids that were actually saved.
                    if (saveSuccessPkIds != null && saveSuccessPkIds.size() > 0) {
                        // The reservation is adjusted only when one was created, meaning a reserve
                        // id other than "0", and only for saved bills.
                        if (null != execreserve && true == execreserve
                            && "im_mdc_mftproorder".equalsIgnoreCase(billName)
                            && !"0".equals(reserveid)) {
                            long startTime = System.currentTimeMillis();
                            ReserveBackFlushUtils.ModifyReserveRelease(reserveid, saveSuccessPkIds);
                            logger.info(
                                "预留记录修改,reserveid--" + reserveid + ",耗时：" + (System.currentTimeMillis() - startTime));
                        }

                        // One option object serves both submit and audit.
                        OperateOption submitOption = getOperateOption(backFlushArg);
                        submitResult =
                            OperationServiceHelper.executeOperate("submit", billName, saveSuccessPkIds.toArray(),
                                submitOption);

                        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                        if (!submitResult.isSuccess()) {
                            if ("im_mdc_mftreturnorder".equals(billName)) {
                                execErrorMsg.append(String.format(
                                    ResManager.loadKDString("提交退料单失败：%s", "AutoBackFlushUtils_23",
                                        "scmc-mm-mdc", new Object[0]),
                                    getErrDetail(submitResult)));
                            } else {
                                execErrorMsg.append(String.format(
                                    ResManager.loadKDString("提交领料单失败：%s", "AutoBackFlushUtils_13",
                                        "scmc-mm-mdc", new Object[0]),
                                    getErrDetail(submitResult)));
                            }
                        }

                        // Only submitted ids are audited, and audit uses the same target entity as
                        // billName.
                        if (submitSuccessPkIds != null && !submitSuccessPkIds.isEmpty()) {
                            // 审核
                            auditResult = OperationServiceHelper.executeOperate("audit",
                                (String)backFlushBillParam.get("targetname"), submitSuccessPkIds.toArray(),
                                submitOption);
                            // Read before the failure check, so a partial audit still yields the
                            // ids that passed.
                            auditSuccessPkIds = auditResult.getSuccessPkIds();

                            if (!auditResult.isSuccess()) {
                                // 设置审核失败
                                if ("im_mdc_mftreturnorder".equals(billName)) {
                                    execErrorMsg.append(String.format(
                                        ResManager.loadKDString("审核退料单失败：%s", "AutoBackFlushUtils_24",
                                            "scmc-mm-mdc", new Object[0]),
                                        getErrDetail(auditResult)));
                                } else {
                                    execErrorMsg.append(String.format(
                                        ResManager.loadKDString("审核领料单失败：%s", "AutoBackFlushUtils_14",
                                            "scmc-mm-mdc", new Object[0]),
                                        getErrDetail(auditResult)));
                                }
                            }
                        }

                        // 保存成功但未审核成功的单据执行回滚
                        List<Object> errorPkIds = new ArrayList<>(saveSuccessPkIds.size());
                        // Worked case: saved [1,2,3] and audited [1] leave [2,3] to roll back,
                        // with auditpart "1" and auditsuccess "1".
                        errorPkIds.addAll(saveSuccessPkIds);
                        if (!auditSuccessPkIds.isEmpty()) {
                            auditsuccess = "1";
                            errorPkIds.removeAll(auditSuccessPkIds);
                        }
                        // Every saved bill that did not reach audit is unwound according to its
                        // current status, so no half-processed pick bill is left behind.
                        if (!errorPkIds.isEmpty()) {
                            auditpart = "1";
                            String rollBackMsg = delFaildResult(errorPkIds, backFlushBillParam);
                            if (StringUtils.isNotBlank(rollBackMsg)) {
                                execErrorMsg.append(rollBackMsg);
                            }
                        }
                    }
                }
            }
        }

        // With at least one audited bill, partial messages count only as partial, and rollback
        // errors are added. Without any audited bill, all messages become the error text.
        StringBuilder resultErrorMsg = new StringBuilder();
        Boolean partBackFlush = Boolean.FALSE;
        logger.info("自动倒冲结果--{}---{}---{}", auditsuccess, savepart, ispart);
        // Called even when nothing was audited; the waiting itself happens inside the helper.
        StockBackFlushUtils.waitRealInvBalUpdate(auditSuccessPkIds, backFlushArg);// 等待即时库存更新
        // Any audited bill means at least part of the backflush took effect.
        if ("1".equals(auditsuccess)) {// 存在审核成功的单据
            if ("1".equals(ispart)) {
                resultErrorMsg.append(partmsg);
                partBackFlush = Boolean.TRUE;
            }
            if ("1".equals(auditpart)) {
                resultErrorMsg.append(execErrorMsg);
                partBackFlush = Boolean.TRUE;
            }
        } else {
            // Nothing audited, but some bills saved or some rows filtered: the partial messages
            // come first, then any hard errors.
            if ("1".equals(savepart) || "1".equals(ispart)) {
                resultErrorMsg.append(partmsg);
                if (StringUtils.isNotBlank(execErrorMsg.toString())) {
                    resultErrorMsg.append(execErrorMsg);
                }
            } else {
                resultErrorMsg.append(execErrorMsg);
            }
        }
        logger.info("自动倒冲结果错误信息--{}", resultErrorMsg);
        // The returned text comes from the extension's afterHandleMftProorder; the default
        // implementation, an empty answer or no extension gives the message built above, which is
        // passed in for the extension to use.
        String resultstr = afterHandleMftProorder(mftStock, needPushList, defaultQtyList, backFlushBillParam,
            resultErrorMsg, saveResult, submitResult, auditResult);
        // The "BB@@" prefix tells autoBackFlushStock to replace its failure prefix with the
        // partial-success sentence.
        if (partBackFlush) {
            return "BB@@" + resultstr;
        }
        return resultstr;
    }

    /**
     * 按单据状态反审核、撤销、删除未完成倒冲的单据
     * 
     * @param successPkIds
     * @param backFlushBillParam
     * @return
     */
    private static String delFaildResult(List<Object> successPkIds, Map<String, Object> backFlushBillParam) {
        // Unwinds bills by status in three steps: "C" is unaudited, "B" is unsubmitted and "A" is
        // deleted. Each query runs after the previous operation, so a bill left in "B" or "A" by
        // an earlier step is handled by the next one. Failures are collected and returned.
        QFilter idQf = new QFilter("id", "in", successPkIds);
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        String entityNumber = (String)backFlushBillParam.get("targetname");
        DynamicObjectCollection coll =
            QueryServiceHelper.query(entityNumber, "id", new QFilter[] {idQf, statusQf});
        // The null-argument option, so strict validation applies during rollback.
        OperateOption option = getOperateOption();

        StringBuilder execErrorMsg = new StringBuilder();

        // Non-empty means some of the given bills are still audited.
        if (!coll.isEmpty()) {
            // 说明有审核成功的
            Set<Long> idSet = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            OperationResult unAuditResult =
                OperationServiceHelper.executeOperate("unaudit", entityNumber, idSet.toArray(), option);
            if (!unAuditResult.isSuccess()) {
                String errorMsg = getErrDetail(unAuditResult);
                logger.info("unaudit倒冲领料单失败：" + idSet.toArray() + errorMsg);
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("反审核倒冲领料单失败：%s", "AutoBackFlushUtils_16", "scmc-mm-mdc", new Object[0]),
                    errorMsg));
            }
        }
        // Queried again after unaudit, so bills just moved out of "C" are included.
        statusQf = new QFilter("billstatus", "=", "B");
        coll = QueryServiceHelper.query(entityNumber, "id", new QFilter[] {idQf, statusQf});
        if (!coll.isEmpty()) {
            Set<Long> idSet = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            OperationResult unSubmitResult =
                OperationServiceHelper.executeOperate("unsubmit", entityNumber, idSet.toArray(), option);
            if (!unSubmitResult.isSuccess()) {
                String errorMsg = getErrDetail(unSubmitResult);
                logger.info("unsubmit倒冲领料单失败：" + idSet.toArray() + errorMsg);
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("撤销倒冲领料单失败：%s", "AutoBackFlushUtils_17", "scmc-mm-mdc", new Object[0]),
                    errorMsg));
            }
        }
        // Bills in "A" are deleted; a bill still in "C" or "B" after a failed step stays and only
        // its error is reported.
        statusQf = new QFilter("billstatus", "=", "A");
        coll = QueryServiceHelper.query(entityNumber, "id", new QFilter[] {idQf, statusQf});
        if (!coll.isEmpty()) {
            // 执行删除
            Set<Long> idSet = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            OperationResult deleteResult =
                OperationServiceHelper.executeOperate("delete", entityNumber, idSet.toArray(), option);
            if (!deleteResult.isSuccess()) {
                String errorMsg = getErrDetail(deleteResult);
                logger.info("delete倒冲领料单失败：" + idSet.toArray() + errorMsg);
                execErrorMsg.append(String.format(
                    ResManager.loadKDString("删除倒冲领料单失败：%s", "AutoBackFlushUtils_18", "scmc-mm-mdc", new Object[0]),
                    errorMsg));
            }
        }
        // "" when every step succeeded; the caller appends the text only when it is not blank.
        return execErrorMsg.toString();
    }

    private static OperateOption getOperateOption() {
        return getOperateOption(null);
    }

    private static OperateOption getOperateOption(BackFlushArg backFlushArg) {
        // Warnings and interactive prompts are suppressed, because the process has no user to
        // answer them.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));// 忽略警告提示
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));// 忽略交互

        // A null argument, which is the rollback and removal case, or backflush rule "0" counts as
        // whole-bill and turns on strict validation. Rule "1", the default, does not.
        boolean isWholeBill = backFlushArg == null || "0".equals(backFlushArg.getBackFlushRule());
        if (isWholeBill) {// 整单倒冲，非部分倒冲
            saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        }

        // Validation is ignored and workflow is turned off for every operation built here.
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

    private static void handleTarget(List<DynamicObject> targetBillObjs, HashMap<Object, BigDecimal> defaultQtyList,
        Map<String, Object> backFlushBillParam) {
        // 调试日志：handleTarget入口
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        if (Boolean.TRUE.equals(debugLog)) {
            String billno = backFlushBillParam.get("billno") != null ? backFlushBillParam.get("billno").toString() : "null";
            String entryid = backFlushBillParam.get("entryid") != null ? backFlushBillParam.get("entryid").toString() : "null";
            String id = backFlushBillParam.get("id") != null ? backFlushBillParam.get("id").toString() : "null";
            String srcEntityName = backFlushBillParam.get(KEY_BILLENTITY) != null ? backFlushBillParam.get(KEY_BILLENTITY).toString() : "null";
            logger.info("[BackFlush] handleTarget设置来源信息, billno={}, entryid(将设为srcbillentryid)={}, id(将设为srcbillid)={}, srcEntityName={}",
                billno, entryid, id, srcEntityName);
        }
        // Every target bill gets the source bill's business time. Every entry gets its quantities
        // from defaultQtyList and is then linked back to the source bill.
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            // Overwrites the business time BOTP set, so pick bills carry the source bill's time.
            targetBillObj.set("biztime", backFlushBillParam.get("biztime"));
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject mftorderEntryObj = coll.get(i);
                // 调试日志：分录级别来源信息
                if (Boolean.TRUE.equals(debugLog)) {
                    Object botpSrcBillEntryId = mftorderEntryObj.get("srcbillentryid");
                    Object botpMainBillEntryId = mftorderEntryObj.get("mainbillentryid");
                    logger.info("[BackFlush] handleTarget分录(覆盖前), billno={}, 领料单分录index={}, BOTP原始srcbillentryid={}, mainbillentryid={}, 即将被覆盖为entryid={}",
                        backFlushBillParam.get("billno"), i, botpSrcBillEntryId, botpMainBillEntryId, backFlushBillParam.get("entryid"));
                }

                // The material's master id is needed for unit conversion; a missing material or
                // master throws here.
                DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
                DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
                DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
                DynamicObject unit2nd = mftorderEntryObj.getDynamicObject("unit2nd");
                // 计算基本数量、辅助数量 还有数量
                for (Map.Entry<Object, BigDecimal> entry : defaultQtyList.entrySet()) {
                    // defaultQtyList is keyed by component entry id, so this match relies on
                    // srcbillentryid still holding the component entry id set by the push. That is
                    // why the source link is overwritten only after this loop.
                    if (entry.getKey().equals(mftorderEntryObj.get("srcbillentryid"))) {
                        // Quantity in the entry unit and in the second unit is converted from
                        // base; a missing unit or conversion gives zero. Base quantity is rounded
                        // to the base unit's precision.
                        mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, entry.getValue()));
                        mftorderEntryObj.set("baseqty", processPrecision(entry.getValue(), baseunit));
                        mftorderEntryObj.set("qtyunit2nd", getQtyByUnit(masterid, baseunit, unit2nd, entry.getValue()));
                    }
                }
                // After this point srcbillentryid names the source bill entry, which later steps
                // and the save-option map depend on.
                mftorderEntryObj.set("srcbillnumber", backFlushBillParam.get("billno"));
                mftorderEntryObj.set("srcbillid", backFlushBillParam.get("id"));
                mftorderEntryObj.set("srcbillentryid", backFlushBillParam.get("entryid"));
                mftorderEntryObj.set("srcbillentity", backFlushBillParam.get(KEY_BILLENTITY));
            }
        }

        // Book dates and the remaining field values are filled after quantities and source links
        // are final.
        StockBackFlushUtils.initBookDate(targetBillObjs);
        // 处理字段的值
        BfEditInfo2ReqOutBillHandle buildBfHandle = new BfEditInfo2ReqOutBillHandle();
        buildBfHandle.handle4AutoBf(targetBillObjs, backFlushBillParam);
    }

    /** 判断组件清单分录是否需要倒冲并计算倒冲数量 */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam,
        Map<String, Object> backFlushBillParam) {
        // Decides whether one component entry backflushes and returns the base quantity to issue.
        // The checks are backflush time and flags, then the proportional or usage-based quantity,
        // then the sendable cap, and finally the comparison with what was already backflushed.
        // Each failed check returns isPass false with no quantity.
        BigDecimal qualityA = (BigDecimal)judgeParam.get("accQty");
        HashMap<String, Object> result = new HashMap<>();
        DynamicObject mftstockEntryObj = (DynamicObject)judgeParam.get("mftstockEntryObj");
        BigDecimal baseQty = (BigDecimal)judgeParam.get("baseQty");
        boolean backflushmore = (boolean)judgeParam.get("backflushmore");// 超发倒冲
        String backflushtime = mftstockEntryObj.getString("backflushtime");
        String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
        String isbackflush = mftstockEntryObj.getString("isbackflush");
        String issuemode = mftstockEntryObj.getString("issuemode");
        DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
        // Precision of the component's unit; used as the scale when dividing for the proportional
        // quantity.
        int precision = materialunitid.getInt("precision");// 精度

        // 获取单据倒冲时点为哪种
        String newBackFlushTime = "";
        // Source entities map to a backflush time: inbound and return bills give A, report and
        // transfer bills give B, sfc_manftech gives C, and any other entity gives "".
        String billName = (String)backFlushBillParam.get(KEY_BILLENTITY);
        String stockName = (String)backFlushBillParam.get("stockname");
        if ("im_mdc_mftmanuinbill".equals(billName) || "im_mdc_omcmplinbill".equals(billName)
            || "im_mdc_ominbill".equals(billName) || "im_mdc_mftreturnbill".equals(billName)) {
            newBackFlushTime = "A";
        } else if ("pom_mftorderreport".equals(billName) || "sfc_processreportbill".equals(billName)
            || "sfc_protransferbill".equals(billName) || "prop_mftorderreport".equals(billName)
            || "prop_processreportbill".equals(billName)) {
            newBackFlushTime = "B";
        } else if ("sfc_manftech".equals(billName)) {
            newBackFlushTime = "C";
        }

        // 是否是开工下倒冲数量
        Boolean beginworkbf = Boolean.FALSE;
        // Read only for the two entities whose component list loads this field, the same condition
        // used in getSelectPro.
        if ("pom_mftstock".equals(stockName) || "prop_mftstock".equals(stockName)) {
            beginworkbf = mftstockEntryObj.getBoolean("beginworkbf");
        }
        // 按倒冲时点、倒冲标识、发料方式及开工倒冲标识判断是否倒冲
        if ("C".equals(newBackFlushTime)) {
            // Time C needs a component marked "B" for backflush, issue mode "A" and the
            // start-of-work flag set.
            if (!"B".equals(isbackflush) || !"A".equals(issuemode) || !beginworkbf) {
                result.put("isPass", Boolean.FALSE);
                return result;
            }
        } else {
            // The other times need the component's backflushtime to equal the bill's, isbackflush
            // "B", issue mode other than "C", and no start-of-work flag. An empty backflush time
            // passes only if the component's is also empty.
            if (!newBackFlushTime.equals(backflushtime) || !"B".equals(isbackflush) || "C".equals(issuemode)
                || beginworkbf) {
                result.put("isPass", Boolean.FALSE);
                return result;
            }
        }
        // The three component quantities are required, sendable and already issued, all in base
        // units.
        BigDecimal demandqty = mftstockEntryObj.getBigDecimal("demandqty");// 需求数量=订单数量*分子/分母
        BigDecimal cansendqty = mftstockEntryObj.getBigDecimal("cansendqty");// 可发数量 可发数量=需求数量-(实发+实领+在途)
        BigDecimal actissueqty = mftstockEntryObj.getBigDecimal("actissueqty");// 已实发基本数量

        Object entryId = backFlushBillParam.get("entryid");
        // Process report bills replace the order base quantity with the remaining quantity of the
        // linked process entry. A zero or null remaining quantity keeps the order quantity.
        if ("sfc_processreportbill".equals(billName) && entryId != null) {
            QFilter qfEntry = new QFilter("sumentry.id", "=", Long.parseLong(entryId.toString()));
            long oprentryLong = 0L;
            try (DataSet reportDs = QueryServiceHelper.queryDataSet("AutoBackFlushUtils#reportBill",
                billName, "sumentry.id,sumentry.oprentry as oprentryid",
                new QFilter[] {qfEntry}, null);) {
                if (reportDs.hasNext()) {
                    Row reportRow = reportDs.next();
                    Long oprentryId = reportRow.getLong("oprentryid");
                    oprentryLong = oprentryId;
                }
            }
            // If the report row is not found, oprentryLong stays 0 and the helper is asked for id
            // 0.
            BigDecimal manRemainBaseQty =
                new ManTechRemainQtyHelper().getRemainBaseQtyByManFtEntId(oprentryLong);
            // Replacing baseQty changes the denominator of the proportion below.
            if (manRemainBaseQty != null && manRemainBaseQty.compareTo(BigDecimal.ZERO) != 0) {
                baseQty = manRemainBaseQty;
            }
        }

        // 按完工数量占订单数量的比例计算需求数量
        BigDecimal qualityT = qualityA.multiply(demandqty).divide(baseQty, precision, getRoundType(materialunitid));
        // Proportional quantity is source quantity times demand divided by base quantity, at unit
        // precision. For example 50 × 200 / 100 = 100.00 at precision 2.
        logger.info("自动倒冲可发数量计算----qualityA{}----demandqty{}-----baseQty{}----", qualityA, demandqty, baseQty);
        if ("B".equals(mftstockEntryObj.getString("qtytype"))) { // 按用量
            // Usage-controlled components issue the rest of the demand instead: demand 200 with
            // 150 issued gives 50.
            qualityT = demandqty.subtract(actissueqty);
            // 下述2种单据，按用量控制时不倒冲
            if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
                || "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {

                result.put("isPass", Boolean.FALSE);
                return result;
            }
        }

        BigDecimal qualitydefault;
        // 下述2种单据不按可发数量控制
        if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
            || "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {

            // Return targets take the computed quantity without a sendable cap.
            qualitydefault = qualityT;
        } else {// 下游为领料单
            // Worked case without over-issue: computed 100 and sendable 60 issue 60. Computed 40
            // and sendable 60 issue 40. Computed 100 with sendable 0 rejects the component.
            if (!backflushmore) {
                // 若质检合格数量不超 可开数量，质检合格数量就是领料单上领料数量
                if (qualityT.compareTo(cansendqty) <= 0) {
                    qualitydefault = qualityT;
                } else {// 若超可开数量，则默认取可开数量
                    // 可开数量为0代表不为这个领料
                    if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
                        result.put("isPass", Boolean.FALSE);
                        return result;
                    }
                    // Capped at the sendable quantity.
                    qualitydefault = cansendqty;
                }
            } else {// 超发倒冲
                // With over-issue allowed and control "A", the full computed quantity is issued
                // even above the sendable quantity. Other controls apply the same cap as above.
                if ("A".equals(overissuecontrl)) {// 倒冲数量=质检数量
                    qualitydefault = qualityT;
                } else {
                    // 若质检合格数量不超 可开数量，质检合格数量就是领料单上领料数量
                    if (qualityT.compareTo(cansendqty) <= 0) {
                        qualitydefault = qualityT;
                    } else {// 若超可开数量，则默认取可开数量
                        // 可开数量为0代表不为这个领料
                        if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
                            result.put("isPass", Boolean.FALSE);
                            return result;
                        }
                        qualitydefault = cansendqty;
                    }
                }
            }

        }

        // Zero or negative quantities never produce a pick row.
        if (qualitydefault.compareTo(BigDecimal.ZERO) <= 0) {
            result.put("isPass", Boolean.FALSE);
            return result;
        }
        // 已倒冲数量不小于本次倒冲数量时不倒冲
        if (qualitydefault.compareTo((BigDecimal)judgeParam.get("baseBFQty")) <= 0) {
            // The quantity is compared with what was already backflushed, not reduced by it.
            // Computed 60 against 60 already done is rejected, while 80 against 60 passes with 80.
            result.put("isPass", Boolean.FALSE);
            return result;
        }
        // Base quantity per component entry; dealStock stores it in defaultQtyList.
        result.put("qualitydefault", qualitydefault);
        result.put("isPass", Boolean.TRUE);
        logger.info("自动倒冲--result---" + result);
        return result;
    }

    public static BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
        BigDecimal baseqty) {
        // A missing target unit yields zero; handleTarget uses this for entries without a second
        // unit.
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        // Looks up the conversion between the material's base unit and the target unit; both ids
        // are cast to Long.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)masterid.getPkValue(),
            (Long)baseunit.getPkValue(), (Long)unit.getPkValue());
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        // 精度
        int precision = unit.getInt("precision");

        // Worked case: base 10 with numerator 1 and denominator 12 at precision 2 gives 0.83 with
        // half-up rounding and 0.84 with round-up.
        return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));

    }

    private static String getErrDetail(OperationResult optResult) {
        // Strips "</br>" from the main message and from every error or validation message, then
        // joins them with no separator.
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage().replaceAll("</br>", ""));
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage().replaceAll("</br>", ""));
        }
        String errorMsg = errDetail.toString();
        // Texts longer than 1000 characters are cut to 1000 and "..." is added.
        if (errorMsg.length() > 1000) {
            errorMsg = errorMsg.substring(0, 1000) + "...";
        }
        return errorMsg;
    }

    /**
     * 按单位精度及舍入规则处理数量
     *
     * @param qty
     * @param unit
     * @return
     */
    public static BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        // 精度
        int precision = unit.getInt("precision");
        // Rounds to the unit's precision with the unit's own rounding mode; 2.345 at precision 2
        // with half-up gives 2.35.
        return qty.setScale(precision, getRoundType(unit));
    }

    /** 获取舍入模式 */
    public static int getRoundType(DynamicObject unit) {
        // Maps the unit's rounding setting: "1" is half-up, "2" is down, and "3" or any other
        // value is up.
        String precisionAccount = unit.getString("precisionaccount");// 舍入规则
        int roundType = BigDecimal.ROUND_UP;
        // Switching on a String needs a non-null value.
        switch (precisionAccount) {
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    /*** 来源是否生产支持类型 */
    private static boolean isFromSfcReportAudit(Map<String, Object> backFlushBillParam) {
        // True only for type "A" or "C" sources on the audit operation. Type "A" also covers every
        // entity without its own letter in getSourcebillStr.
        String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
        Set<String> cansourcebills = new HashSet<>(2);
        cansourcebills.add("A");
        cansourcebills.add("C");
        return cansourcebills.contains(sourcebillentry) && ("audit".equals(backFlushBillParam.get("operationkey")));
    }

    private static String getInvParamKeyString(Map<String, Object> params) {
        // The "data" parameter's text form is the cache key, so two entries with equal "data"
        // share one inventory result.
        return params.get("data").toString();
    }

    static void initTargetByInvQty(List<DynamicObject> targetBillObjs,
        Map<String, Object> backFlushBillParam) {
        // Two passes over the bills. The first queries on-hand inventory once per distinct
        // parameter key. The second caps each entry by the shared result, drops zero-quantity
        // entries, and then drops bills left with no entries.
        List<DynamicObject> removeList = new ArrayList<>(16);
        Map<String, List<Map<String, Object>>> invCacheMap = new HashMap<>(16);
        // First pass: only the query, so later entries with the same key reuse it.
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject mftorderEntryObj = coll.get(i);
                Map<String, Object> params =
                    StockBackFlushUtils.getInvQtyParams(mftorderEntryObj, targetBillObj.getDynamicObject("org"));
                String paramsKeyString = getInvParamKeyString(params);
                if (!invCacheMap.containsKey(paramsKeyString)) {
                    InvRealAccQueryService invReal = new InvRealAccQueryService();
                    List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(params);
                    DynamicObject material =
                        mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
                    String materialName = material.getString("name");
                    String materialNumber = material.getString("number");
                    logger.info("查询即时库存" + materialName + materialNumber + params.toString() + "结果："
                        + invQtys.toString());
                    invCacheMap.put(paramsKeyString, invQtys);
                }
            }
        }
        // Second pass: the cached lists are shared and changed by setInvQty, so availability used
        // by one entry is seen by the next entry with the same key.
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            List<DynamicObject> removeEntryList = new ArrayList<>(16);
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject mftorderEntryObj = coll.get(i);
                Map<String, Object> params =
                    StockBackFlushUtils.getInvQtyParams(mftorderEntryObj, targetBillObj.getDynamicObject("org"));
                String paramsKeyString = getInvParamKeyString(params);
                List<Map<String, Object>> invQtys = invCacheMap.get(paramsKeyString);
                setInvQty(invQtys, mftorderEntryObj);
                // Entries whose quantity became zero are collected and removed after the loop, so
                // the collection is not changed while it is being iterated.
                if (mftorderEntryObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                    removeEntryList.add(mftorderEntryObj);
                }
            }
            if (!removeEntryList.isEmpty()) {
                for (int i = 0; i < removeEntryList.size(); i++) {
                    coll.remove(removeEntryList.get(i));
                }
            }
            // A bill with no entries left is removed from the caller's list.
            if (coll == null || coll.isEmpty()) {
                removeList.add(targetBillObj);
            }
        }
        if (!removeList.isEmpty()) {
            for (int i = 0; i < removeList.size(); i++) {
                targetBillObjs.remove(removeList.get(i));
            }
        }
    }

    private static String setInvQty(List<Map<String, Object>> invQtys, DynamicObject entry) {
        // Only the first inventory row is used; its available base quantity starts at zero when
        // there are no rows.
        BigDecimal avbbaseqty = BigDecimal.ZERO;
        Map<String, Object> map = null;
        if (invQtys != null && !invQtys.isEmpty()) {
            // The row map is kept so its available quantity can be lowered for the next entry
            // sharing this result.
            map = invQtys.get(0);
            avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
        }
        // 本次领料基本数量
        BigDecimal baseqty = entry.getBigDecimal("baseqty");
        // 若有可用量且可用量小于基本数量，则数量更新为可用量
        if (map != null && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
            // Caps the entry when it asks for more than is available. Base, second-unit and
            // entry-unit quantities all come from the inventory row.
            if (map != null && baseqty.compareTo(avbbaseqty) > 0 && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                entry.set("baseqty", map.get("avbbaseqty"));

                entry.set("qtyunit2nd", map.get("avbbtndqty"));
                entry.set("qty", map.get("avbbqty"));
            }
            // 扣减本次已占用的可用量
            if (map != null) {
                // Writes the lowered availability back into the shared row. For example 30
                // available and a 20 request leaves 10 for the next entry.
                map.put("avbbaseqty", avbbaseqty.subtract(baseqty));
            }
        } else {
            // 若无可用量，则数量置为0
            entry.set("baseqty", BigDecimal.ZERO);
            // Without availability all three quantities become zero, and initTargetByInvQty then
            // drops the entry.
            entry.set("qtyunit2nd", BigDecimal.ZERO);
            entry.set("qty", BigDecimal.ZERO);
        }
        // Always "", whatever the outcome.
        return "";
    }

    /**
     * 为领料单生成预留，返回预留id及错误信息
     *
     * @param needBackFlushTargetBills 领料单
     * @param partErrorMap 部分倒冲错误信息
     * @return
     */
    public static Map<String, Object> dealProorderReserve(List<DynamicObject> needBackFlushTargetBills,
        Map<Long, BigDecimal> partErrorMap, BackFlushArg backFlushArg) {
        // Creates one reservation record for all given bills, gets its id, and turns reservation
        // errors into per-row messages. The result always holds "errorstr", possibly empty, and
        // "reserveid", which is "0" when nothing was saved.
        Map<String, Object> resultMap = new HashMap<>();
        String reserveid = "0";
        DynamicObject reqreserve = BusinessDataServiceHelper.newDynamicObject(IM_MDC_REQRESERVE);

        // Builds and saves the reservation from the pick bills; the returned result tells whether
        // it was saved.
        OperationResult saveResult =
            ReserveBackFlushUtils.proorderAutoReserve(needBackFlushTargetBills, reqreserve, backFlushArg);

        List<Object> successPkIds = saveResult.getSuccessPkIds();
        Map<Long, String> reserveErrorMap = new HashMap<>(16);
        String message = saveResult.getMessage();

        // Success needs both a successful result and at least one saved id; otherwise every row
        // counts as failed.
        if (saveResult.isSuccess() && successPkIds.size() > 0) {
            // 继续处理后续的
            ReserveBackFlushUtils.dealErrorMsg(message, reqreserve, reserveErrorMap, partErrorMap);
            // The first saved id is used as the reservation id and later drives both the release
            // adjustment and the final deletion.
            reserveid = successPkIds.get(0).toString();
            logger.info("reserveErrorMap--success--" + reserveErrorMap + "-----reserveid---" + reserveid);
        } else {

            // 全部报错
            ReserveBackFlushUtils.dealErrorMsg(message, reqreserve, reserveErrorMap, partErrorMap);
            logger.info("reserveErrorMap--error--" + reserveErrorMap);
        }
        // 处理失败的按行提示
        String setReserveErrlog = StockBackFlushUtils.setReserveErrlog(partErrorMap, reserveErrorMap,
            needBackFlushTargetBills, null, null, backFlushArg, reqreserve);
        logger.info(
            "reserveErrorMap--error---setReserveErrlog--" + setReserveErrlog + "---reserveid---" + reserveid);

        // Per-row messages from setReserveErrlog; the caller decides whether they are partial or
        // fatal.
        resultMap.put("errorstr", setReserveErrlog);
        resultMap.put("reserveid", reserveid);
        return resultMap;
    }

    private static void beforeSaveHandTargetExt(DynamicObject mftStock, List<DynamicObject> targetBillObjs,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam) {
        // No extension means nothing happens; the targets go on unchanged.
        PluginProxy<IAutoBackFlushExt> newExtPlugin = AutoBackFlushHelper.genExtPluginProxy();
        if (newExtPlugin != null) {
            // The extension changes targetBillObjs and defaultQtyList in place; its return value
            // is not used.
            newExtPlugin.callReplaceIfPresent(plugin -> {
                plugin.beforeSaveHandTargetExt(mftStock, targetBillObjs, defaultQtyList, backFlushBillParam);
                return null;
            });
        }
    }

    private static String afterHandleMftProorder(DynamicObject mftStock, List<DynamicObject> needPushList,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam,
        StringBuilder execErrorMsg, OperationResult saveResult, OperationResult submitResult,
        OperationResult auditResult) {
        // The extension's first returned string becomes autoPushAndSubmit's result.
        PluginProxy<IAutoBackFlushExt> newExtPlugin = AutoBackFlushHelper.genExtPluginProxy();
        if (newExtPlugin != null) {
            List<String> extResults = newExtPlugin.callReplaceIfPresent(plugin -> {
                return plugin.afterHandleMftProorder(mftStock, needPushList, defaultQtyList, backFlushBillParam,
                    execErrorMsg, saveResult, submitResult, auditResult);
            });
            // An empty reply or no reply gives the message built by autoPushAndSubmit.
            if (extResults != null && !extResults.isEmpty()) {
                return extResults.get(0);
            }
            return execErrorMsg.toString();
        } else {
            return execErrorMsg.toString();
        }
    }

}
