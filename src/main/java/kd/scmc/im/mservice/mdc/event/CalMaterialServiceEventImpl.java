/*
 * Runs the material calculation for the manufacturing-order entries named by this event, then, for
 * certain order operations, sends a close request for those entries. The superclass call fills the
 * inherited fields (order ids, entry ids, mode type, flags, operation), and those fields drive
 * everything after it. CalMaterialServiceOp does the calculation. When the operation is a close,
 * an audit with close, or a charge-against, the entry ids are split into batches and each batch is
 * published as a closeMftOrder event inside its own new transaction. The method returns the event
 * id.
 */
package kd.scmc.im.mservice.mdc.event;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.mservice.api.mdc.event.CalMaterialServiceEvent;

public class CalMaterialServiceEventImpl extends CalMaterialServiceEvent {
    private static final Log logger = LogFactory.getLog(CalMaterialServiceEventImpl.class);

    @Override
    public Object handleEvent(KDBizEvent e) { //服务处理
        //开关配置控制是否记录日志
        Boolean debugLog = StockBackFlushUtils.getMftproorderSystem("im_mdc_mftproorder", "debuglog");
        if (Boolean.TRUE.equals(debugLog)) {
            logger.info("[CalMaterial] 事件入口, eventId={}, source={}, threadName={}",
                e.getEventId(), e.getSource(), Thread.currentThread().getName());
        }
        // Must run before the parameter log and the calculation, because both read the inherited
        // fields only after this call.
        super.handleEvent(e);
        if (Boolean.TRUE.equals(debugLog)) {
            logger.info("[CalMaterial] 初始化参数, manuEntryidSet={}, manuidSet={}, modetype={}, iscloseorder={}, isautoflag={}, isautocal={}, operate={}",
                manuEntryidSet, manuidSet, modetype, iscloseorder, isautoflag, isautocal, operate);
        }

        // 执行计算
        CalMaterialServiceOp calmaterialserviceop = new CalMaterialServiceOp(manuidSet, manuEntryidSet, modetype, isautocal);
        // The result map is treated below as bill number to order object; a null result skips the
        // result logging.
        Map<String, DynamicObject> calResult = calmaterialserviceop.invoke();

        // 记录计算结果
        if (Boolean.TRUE.equals(debugLog) && calResult != null) {
            for (Map.Entry<String, DynamicObject> entry : calResult.entrySet()) {
                String billno = entry.getKey();
                DynamicObject order = entry.getValue();
                DynamicObjectCollection treeentryentity = order.getDynamicObjectCollection("treeentryentity");
                if (treeentryentity == null) {
                    continue;
                }
                for (DynamicObject treeEntry : treeentryentity) {
                    String entryId = String.valueOf(treeEntry.getPkValue());
                    // An order can hold entries that were not requested, so only entries whose id
                    // is in manuEntryidSet are logged.
                    if (!manuEntryidSet.contains(entryId)) {
                        continue;
                    }
                    logger.info("[CalMaterial] 计算结果, 工单编号={}, 分录id={}, 领料套数(pickingpairs)={}, 领料状态(pickstatus)={}, 工单数量(qty)={}",
                        billno, entryId,
                        treeEntry.get("pickingpairs"),
                        treeEntry.get("pickstatus"),
                        treeEntry.get("qty"));
                }
            }
        }
        // 生产订单审核(需关闭)、关闭或冲销时 触发关闭事件
        if ("audit".equalsIgnoreCase(operate) && "1".equals(iscloseorder) || "shut".equalsIgnoreCase(operate) || "chargeagainst".equalsIgnoreCase(operate)) {
            // 分批发送
            List<List<String>> batches = new ArrayList<>(8);//分批标识
            // The entry set is copied into a list so it can be sliced; each batch is a subList
            // view of this list.
            List<String> manuEntryidList = new ArrayList<>(manuEntryidSet);// 生产订单分录id
            // The batch size comes from a system property and defaults to 1000. For example, 2500
            // ids with size 1000 give the ranges [0,1000), [1000,2000) and [2000,2500). A property
            // value that is not an integer throws NumberFormatException here.
            int batchSize = Integer.parseInt(System.getProperty("mmc.closeMftOrder.batch.size", "1000"));// 每组长度
            for (int i = 0; i < manuEntryidList.size(); i += batchSize) {
                int end = Math.min(i + batchSize, manuEntryidList.size());
                batches.add(manuEntryidList.subList(i, end));
            }
            // 开启新事务
            try (TXHandle txhandler = TX.requiresNew()) {
                try {
                    for (List<String> batch : batches) {
                        Map<String, Object> calparam = new HashMap<>(20);
                        // Each batch becomes one JSON payload; the other parameters are repeated
                        // unchanged in every payload.
                        calparam.put("orderentryids", batch);// 分批次处理
                        calparam.put("modetype", modetype);
                        calparam.put("pageId", pageId);
                        calparam.put("iscloseorder", iscloseorder);
                        calparam.put("isautoflag", isautoflag);
                        calparam.put("appId", "im");
                        String jsonString = JSON.toJSONString(calparam);
                        EventServiceHelper.triggerEventSubscribe("closeMftOrder", jsonString);
                    }
                } catch (Exception exception) {
                    txhandler.markRollback();
                    throw exception;
                }
            }
        }
        // The event id is returned whether or not a close was sent.
        return e.getEventId();
    }
}
