/*
 * Holds a save flag that is fixed at construction, plus one mutable map. The getter returns that
 * live map, so calculation code that writes into it changes this context's contents.
 */
package kd.scmc.im.mservice.mdc.context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 齐套计算上下文：是否保存计算结果，以及试算得到的工序领料套数。
 */
public class SimulateContext {
    /** true-计算后保存工单；false-试算，不保存 */
    private final boolean save;
    /** 工单分录id@@工序序号@@工序号 对应的领料套数 */
    private final Map<String, BigDecimal> simulateOprPickQtyMap = new HashMap<>(16);

    public SimulateContext(boolean save) {
        this.save = save;
    }

    public boolean isSave() {
        return save;
    }

    public Map<String, BigDecimal> getSimulateOprPickQtyMap() {
        return simulateOprPickQtyMap;
    }
}
