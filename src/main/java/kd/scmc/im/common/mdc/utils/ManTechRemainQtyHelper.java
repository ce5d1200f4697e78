/*
 * Returns the remaining base quantity of one operation entry in a process plan.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序计划剩余数量。
 */
public class ManTechRemainQtyHelper {
    /**
     * 工序计划工序分录的剩余基本数量：工序基本数量减已完工基本数量；找不到工序分录时返回null。
     */
    public BigDecimal getRemainBaseQtyByManFtEntId(long manFtEntryId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("sfc_manftech",
            "oprentryentity.id,oprentryentity.baseqty,oprentryentity.completbaseqty",
            new QFilter[] {new QFilter("oprentryentity.id", "=", manFtEntryId)});
        if (rows.isEmpty()) {
            return null;
        }
        // Only the first row is used. Example: 100 planned minus 60 completed gives 40;
        // over-completion gives a negative result.
        return rows.get(0).getBigDecimal("oprentryentity.baseqty")
            .subtract(rows.get(0).getBigDecimal("oprentryentity.completbaseqty"));
    }
}
