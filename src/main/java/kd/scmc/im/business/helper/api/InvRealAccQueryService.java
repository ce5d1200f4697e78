/*
 * Totals real-time inventory for one material and converts the total into the caller's units. The
 * params map carries a JSON "data" string that sets the filter, plus material and unit objects
 * that are used only for conversion. StockBackFlushUtils.getInvQtyParams builds maps of this
 * shape, and ReserveBackFlushUtils calls this method with them.
 */
package kd.scmc.im.business.helper.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;

/**
 * 即时库存可用量查询。
 */
public class InvRealAccQueryService {
    /**
     * 按 data 中的组织、物料、仓库、批号(为空时不限)汇总即时库存：返回一行，avbbaseqty 可用基本数量，avbbqty 折算为单位的数量，
     * avbbtndqty 折算为辅助单位的数量；没有库存时返回空列表。
     */
    public List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
        JSONObject data = JSON.parseObject(params.get("data").toString());
        // Material is always filtered. Org, warehouse and lot are added only when non-null, so a
        // null lot matches every lot. The unit keys in data are never used as filters.
        QFilter filter = new QFilter("material", "=", data.get("material"));
        for (String key : new String[] {"org", "warehouse", "lot"}) {
            if (data.get(key) != null) {
                filter.and(new QFilter(key, "=", data.get(key)));
            }
        }
        DynamicObject[] balances = BusinessDataServiceHelper.load("im_inv_realbalance", "baseqty", new QFilter[] {filter});
        List<Map<String, Object>> result = new ArrayList<>(1);
        if (balances.length == 0) {
            // Returns an empty list rather than a zero row, so callers must treat an empty result
            // as zero available.
            return result;
        }
        BigDecimal avbbaseqty = BigDecimal.ZERO;
        for (DynamicObject balance : balances) {
            avbbaseqty = avbbaseqty.add(balance.getBigDecimal("baseqty"));
        }
        DynamicObject material = (DynamicObject)params.get("material");
        DynamicObject baseunit = (DynamicObject)params.get("baseunit");
        Map<String, Object> row = new HashMap<>(4);
        row.put("avbbaseqty", avbbaseqty);
        row.put("avbbqty", AutoBackFlushUtils.getQtyByUnit(material, baseunit, (DynamicObject)params.get("unit"), avbbaseqty));
        row.put("avbbtndqty",
            AutoBackFlushUtils.getQtyByUnit(material, baseunit, (DynamicObject)params.get("unit2nd"), avbbaseqty));
        result.add(row);
        return result;
    }
}
