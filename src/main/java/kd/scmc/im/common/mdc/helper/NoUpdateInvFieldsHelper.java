/*
 * Marks pick bills so their quantity fields are not recalculated from inventory on save.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class NoUpdateInvFieldsHelper {
    /** 倒冲已确定的数量字段，保存时不再按库存重新计算 */
    private static final String NO_UPDATE_FIELDS = "qty,baseqty,qtyunit2nd";

    /**
     * 标记领料单中不需要按库存更新的字段：每张单据的 noupdateinvfields 记下倒冲已确定的数量字段。
     */
    public static void setNoUpdateFields4Dyc(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Overwrites any earlier value with the comma-separated field list.
            bill.set("noupdateinvfields", NO_UPDATE_FIELDS);
        }
    }
}
