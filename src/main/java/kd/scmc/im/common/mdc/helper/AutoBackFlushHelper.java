/*
 * Creates the automatic backflush extension proxy around a default IAutoBackFlushExt whose hooks
 * change nothing.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt;

public class AutoBackFlushHelper {
    /** 自动倒冲扩展插件：未安装扩展时使用标准实现 */
    public static PluginProxy<IAutoBackFlushExt> genExtPluginProxy() {
        return PluginProxy.create(new DefaultAutoBackFlushExt(), IAutoBackFlushExt.class);
    }

    /** 标准实现：保存前不调整领料单，倒冲结果即传入的错误信息 */
    static class DefaultAutoBackFlushExt implements IAutoBackFlushExt {
        /**
         * No-op: target bills and default quantities are saved as built.
         */
        @Override
        public void beforeSaveHandTargetExt(DynamicObject mftStock, List<DynamicObject> targetBillObjs,
            HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam) {
        }

        /**
         * Returns the caller's accumulated error text unchanged. The save, submit and audit
         * results are not read, so a failed operation adds no text here.
         */
        @Override
        public String afterHandleMftProorder(DynamicObject mftStock, List<DynamicObject> needPushList,
            HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam,
            StringBuilder execErrorMsg, OperationResult saveResult, OperationResult submitResult,
            OperationResult auditResult) {
            return execErrorMsg.toString();
        }
    }
}
