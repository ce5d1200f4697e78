package kd.sdk.scmc.im.mdc.extpoint;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 自动倒冲扩展点：保存前处理下推生成的领料单，以及处理完成后给出倒冲结果。
 */
public interface IAutoBackFlushExt {
    /** 保存前调整领料单及倒冲数量 */
    void beforeSaveHandTargetExt(DynamicObject mftStock, List<DynamicObject> targetBillObjs,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam);

    /** 倒冲处理完成后返回倒冲结果信息，""表示成功 */
    String afterHandleMftProorder(DynamicObject mftStock, List<DynamicObject> needPushList,
        HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam,
        StringBuilder execErrorMsg, OperationResult saveResult, OperationResult submitResult,
        OperationResult auditResult);
}
