/*
 * Stand-in for the kd.bos host platform: the bill operations on the in-memory store, with their status
 * rules: save gives ids, a bill number and status A; submit A to B; audit B to C; unaudit C to B; unsubmit
 * B to A; delete removes a bill in A or without status. Submit and audit also check the fields that the
 * data file's "required" section names for the entity.
 */
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    /** Operation -> {status it needs, status it leaves}; delete also takes a bill without status. */
    private static final java.util.Map<String, String[]> RULES = new java.util.HashMap<>();

    static {
        RULES.put("submit", new String[] {"A", "B"});
        RULES.put("audit", new String[] {"B", "C"});
        RULES.put("unaudit", new String[] {"C", "B"});
        RULES.put("unsubmit", new String[] {"B", "A"});
        RULES.put("delete", new String[] {"A", null});
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        if (!"save".equals(operateKey)) {
            Object[] ids = new Object[dataEntities.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = dataEntities[i].getPkValue();
            }
            return executeOperate(operateKey, entityNumber, ids, option);
        }
        OperationResult result = new OperationResult();
        Store store = Store.current();
        for (DynamicObject obj : dataEntities) {
            Object id = obj.getPkValue();
            if (id == null || "0".equals(id.toString())) {
                obj.set("id", store.newId());
            }
            if (obj.get("billno") == null || obj.getString("billno").isEmpty()) {
                obj.set("billno", entityNumber + "-" + obj.getPkValue());
            }
            if (obj.get("billstatus") == null) {
                obj.set("billstatus", "A");
            }
            store.put(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return finish(result, operateKey, dataEntities.length);
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] ids,
        OperateOption option) {
        OperationResult result = new OperationResult();
        Store store = Store.current();
        for (Object id : ids) {
            DynamicObject bill = store.stored(entityNumber, id);
            if (bill == null) {
                result.addError(String.valueOf(id), "no " + entityNumber + " record with id " + id);
                continue;
            }
            String status = bill.getString("billstatus");
            String[] rule = RULES.get(operateKey);
            if (rule == null) {
                throw new UnsupportedOperationException("operation " + operateKey);
            }
            String from = rule[0];
            String to = rule[1];
            boolean statusOk = from.equals(status) || "delete".equals(operateKey) && (status == null || status.isEmpty());
            if (!statusOk) {
                result.addError(bill.getString("billno"), operateKey + " needs status " + from + ", the bill is in " + status);
                continue;
            }
            String missing = ("submit".equals(operateKey) || "audit".equals(operateKey))
                ? missingField(entityNumber, bill.copy(false)) : null;
            if (missing != null) {
                result.addError(bill.getString("billno"), "required field " + missing + " is empty");
                continue;
            }
            if ("delete".equals(operateKey)) {
                store.remove(entityNumber, id);
            } else {
                DynamicObject changed = bill.copy(false);
                changed.set("billstatus", to);
                store.put(changed);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return finish(result, operateKey, ids.length);
    }

    private static OperationResult finish(OperationResult result, String operateKey, int count) {
        result.setSuccess(result.getSuccessPkIds().size() == count);
        if (!result.isSuccess()) {
            result.setMessage(operateKey + ": " + (count - result.getSuccessPkIds().size()) + " of " + count + " failed. ");
        }
        return result;
    }

    /** The first required field (a header field, or "entry.field" checked on every row) the bill lacks. */
    private static String missingField(String entityNumber, DynamicObject bill) {
        JSONArray required = Store.current().config("required").getJSONArray(entityNumber);
        for (Object field : required == null ? new JSONArray() : required) {
            String[] path = field.toString().split("\\.", 2);
            Object value = bill.values().get(path[0]);
            if (path.length > 1 && value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    if (Store.read(bill, row, path[0], field.toString()) == null) {
                        return field.toString();
                    }
                }
            } else if (Store.read(bill, null, null, field.toString()) == null) {
                return field.toString();
            }
        }
        return null;
    }
}
