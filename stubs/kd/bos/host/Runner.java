/*
 * Stand-in for the kd.bos host platform: the host's part of the start. It loads a data file into the store
 * and calls one entry point of the project with a JSON input, then prints the result, the events published
 * and the records changed.
 *
 *   Runner <data.json> <job> '<json>' [<job> '<json>' ...]   (several jobs run in turn on the same store)
 *   precisions  ["unit id", ...]                     CalMaterialServiceOp.getMeasureunitData
 *   event       {event source, "eventId": n}         CalMaterialServiceEventImpl.handleEvent
 *   trial       {"orderids":[], "orderentryids":[], "modetype": "1"}  CalMaterialServiceOp.invokeWithOprPickQtyMap
 *   backflush   [backflush parameter, ...]           AutoBackFlushUtils.backFlushbatch
 *   status      {"entity": name, "entryids": []}     AutoBackFlushUtils.updateBFStatusByEntryId
 *   batchLoadStock [backflush parameter, ...]        AutoBackFlushUtils.batchLoadStock
 *   autoBackFlushStock {entry parameter}             AutoBackFlushUtils.autoBackFlushStock
 *   dealProorderReserve {"ids": [pick bill ids]}     AutoBackFlushUtils.dealProorderReserve
 *   getQtyByUnit {"material": id, "baseunit": id, "unit": id, "baseqty": n}  AutoBackFlushUtils.getQtyByUnit
 * In a backflush parameter, "seq" is an Integer, "baseqty" a BigDecimal, other whole numbers and the
 * numeric keys of "billentry" are Longs, as the host's callers hand them on.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.mservice.mdc.context.SimulateContext;
import kd.scmc.im.mservice.mdc.event.CalMaterialServiceEventImpl;
import kd.scmc.im.mservice.mdc.event.CalMaterialServiceOp;

public class Runner {
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("usage: Runner <data.json> <job> <json> [<job> <json> ...]");
            System.exit(2);
        }
        Store store = Store.load(Paths.get(args[0]));
        List<Object> results = new ArrayList<>();
        for (int i = 1; i < args.length; i += 2) {
            results.add(Store.toJson(run(args[i], args[i + 1])));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        List<Object> events = new ArrayList<>();
        store.published().forEach(e -> events.add(JSON.parse("{\"number\":\"" + e[0] + "\",\"source\":" + e[1] + "}")));
        out.put("events", events);
        Map<String, Object> changed = new LinkedHashMap<>();
        for (String key : store.changed()) {
            String[] parts = key.split("#");
            DynamicObject record = store.stored(parts[0], parts[1]);
            changed.put(key, record == null ? "deleted" : Store.toJson(record));
        }
        out.put("changed", changed);
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat,
            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString));
    }

    /** Calls the entry point of the job with the input, converted to the types the host hands on. */
    public static Object run(String job, String input) {
        Object json = JSON.parse(input);
        switch (job) {
            case "precisions":
                return CalMaterialServiceOp.getMeasureunitData(strings((JSONArray)json));
            case "event": {
                JSONObject source = (JSONObject)json;
                return new CalMaterialServiceEventImpl().handleEvent(new KDBizEvent(source.getLong("eventId"), input));
            }
            case "trial": {
                JSONObject in = (JSONObject)json;
                return new CalMaterialServiceOp(strings(in.getJSONArray("orderids")), strings(in.getJSONArray("orderentryids")),
                    in.getString("modetype"), in.getString("isautocal")).invokeWithOprPickQtyMap(new SimulateContext(false));
            }
            case "backflush":
                return AutoBackFlushUtils.backFlushbatch(params((JSONArray)json));
            case "status": {
                JSONObject in = (JSONObject)json;
                AutoBackFlushUtils.updateBFStatusByEntryId(new ArrayList<>(in.getJSONArray("entryids")), in.getString("entity"));
                return "";
            }
            case "batchLoadStock":
                return AutoBackFlushUtils.batchLoadStock(params((JSONArray)json));
            case "autoBackFlushStock":
                return AutoBackFlushUtils.autoBackFlushStock(typed((JSONObject)json));
            case "dealProorderReserve": {
                List<DynamicObject> bills = new ArrayList<>();
                for (DynamicObject bill : BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billentry",
                    new QFilter[] {new QFilter("id", "in", ((JSONObject)json).getJSONArray("ids"))})) {
                    bills.add(bill);
                }
                Map<String, Object> res = AutoBackFlushUtils.dealProorderReserve(bills, new LinkedHashMap<>(),
                    StockBackFlushUtils.getMftproorderSystemArg("im_mdc_mftproorder"));
                res.put("bills", Store.toJson(bills));
                return res;
            }
            case "getQtyByUnit": {
                JSONObject in = (JSONObject)json;
                Store store = Store.current();
                return AutoBackFlushUtils.getQtyByUnit(store.find(in.get("material")), store.find(in.get("baseunit")),
                    store.find(in.get("unit")), in.getBigDecimal("baseqty"));
            }
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    private static Set<String> strings(JSONArray ids) {
        Set<String> set = new HashSet<>();
        if (ids != null) {
            ids.forEach(id -> set.add(String.valueOf(id)));
        }
        return set;
    }

    private static List<Map<String, Object>> params(JSONArray list) {
        List<Map<String, Object>> params = new ArrayList<>();
        list.forEach(item -> params.add(typed((JSONObject)item)));
        return params;
    }

    private static Map<String, Object> typed(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof JSONObject) {
                Map<Object, Object> inner = new LinkedHashMap<>();
                for (Map.Entry<String, Object> row : ((JSONObject)value).entrySet()) {
                    Object rowKey = row.getKey().matches("-?\\d+") ? (Object)Long.valueOf(row.getKey()) : row.getKey();
                    inner.put(rowKey, row.getValue() instanceof JSONObject ? typed((JSONObject)row.getValue()) : row.getValue());
                }
                value = inner;
            } else if ("seq".equals(key) && value instanceof Number) {
                value = ((Number)value).intValue();
            } else if ("baseqty".equals(key) && value != null) {
                value = new BigDecimal(value.toString());
            } else if (value instanceof Integer || value instanceof Long) {
                value = ((Number)value).longValue();
            }
            map.put(key, value);
        }
        return map;
    }
}
