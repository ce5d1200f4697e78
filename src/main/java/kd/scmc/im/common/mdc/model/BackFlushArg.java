/*
 * A mutable holder whose fields stay null, or 0 for the wait time, until the setters run.
 */
package kd.scmc.im.common.mdc.model;

import java.util.List;
import java.util.Map;

/**
 * 倒冲参数：一次倒冲过程中各步骤共用的参数与中间结果。
 */
public class BackFlushArg {
    /** 倒冲规则：0-整单倒冲 1-部分倒冲 */
    private String backFlushRule;
    /** 是否按即时库存可用量倒冲 */
    private Boolean enableBfInvQty;
    /** 仓库id对应的仓库设置 */
    private Map<String, List<Boolean>> warehouseMap;
    /** 是否启用预留："true"/"false" */
    private String execreserve;
    /** 预留单id，"0"表示未生成 */
    private String reserveId;
    /** 审核后等待即时库存更新的最长毫秒数，0表示不等待 */
    private long invWaitMillis;

    public String getBackFlushRule() {
        return backFlushRule;
    }

    public void setBackFlushRule(String backFlushRule) {
        this.backFlushRule = backFlushRule;
    }

    /**
     * May be null; dealInvRealbalance2 compares it with Boolean.TRUE, so null counts as off.
     */
    public Boolean getEnableBfInvQty() {
        return enableBfInvQty;
    }

    public void setEnableBfInvQty(Boolean enableBfInvQty) {
        this.enableBfInvQty = enableBfInvQty;
    }

    public Map<String, List<Boolean>> getWarehouseMap() {
        return warehouseMap;
    }

    public void setWarehouseMap(Map<String, List<Boolean>> warehouseMap) {
        this.warehouseMap = warehouseMap;
    }

    /**
     * Stored as text and read back only through getExecReserveBoolean.
     */
    public void setExecreserve(String execreserve) {
        this.execreserve = execreserve;
    }

    /**
     * Uses Boolean.valueOf, where only "true" in any letter case gives true, so null or any other
     * text gives false and the result is never null.
     */
    public Boolean getExecReserveBoolean() {
        return Boolean.valueOf(execreserve);
    }

    public String getReserveId() {
        return reserveId;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

    /**
     * A value of 0 or less makes waitRealInvBalUpdate return at once.
     */
    public long getInvWaitMillis() {
        return invWaitMillis;
    }

    public void setInvWaitMillis(long invWaitMillis) {
        this.invWaitMillis = invWaitMillis;
    }
}
