/*
 * Stand-in for the kd.bos host platform: push by a conversion rule of the data file's "botp" section:
 * {"source": entity, "target": entity, "fields": {targetField: sourcePath}}. A target field "billentry.x"
 * is an entry field; a source path under the selected entry ("stockentry.y") reads the selected row.
 * One target bill per source record, one entry per selected entry row, each entry with srcbillentryid and
 * mainbillentryid set to the source entry id.
 */
package kd.bos.servicehelper.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Store store = Store.current();
        JSONObject rule = store.config("botp").getJSONObject(String.valueOf(args.getRuleId()));
        if (rule == null || !args.getSourceEntityNumber().equals(rule.getString("source"))
            || !args.getTargetEntityNumber().equals(rule.getString("target"))) {
            result.setMessage("no conversion rule " + args.getRuleId() + " from " + args.getSourceEntityNumber()
                + " to " + args.getTargetEntityNumber());
            return result;
        }
        JSONObject fields = rule.getJSONObject("fields");
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject source = store.stored(args.getSourceEntityNumber(), selected.getPrimaryKeyValue());
            DynamicObject sourceRow = null;
            if (source != null) {
                source = source.copy(false);
                for (DynamicObject row : source.getDynamicObjectCollection(selected.getEntryEntityKey())) {
                    if (String.valueOf(row.getPkValue()).equals(String.valueOf(selected.getEntryPrimaryKeyValue()))) {
                        sourceRow = row;
                    }
                }
            }
            if (sourceRow == null) {
                result.getBillReports().add(new SourceBillReport("source " + selected.getPrimaryKeyValue() + "/"
                    + selected.getEntryPrimaryKeyValue() + " not found"));
                continue;
            }
            DynamicObject target = targets.get(source.getPkValue());
            if (target == null) {
                target = new DynamicObject(new DynamicObjectType(args.getTargetEntityNumber()));
                target.set("id", store.newId());
                for (String field : fields.keySet()) {
                    if (!field.startsWith("billentry.")) {
                        target.set(field, value(source, sourceRow, selected.getEntryEntityKey(), fields.getString(field)));
                    }
                }
                targets.put(source.getPkValue(), target);
            }
            DynamicObjectCollection entries = target.getDynamicObjectCollection("billentry");
            DynamicObject entry = entries.addNew();
            entry.set("id", store.newId());
            for (String field : fields.keySet()) {
                if (field.startsWith("billentry.")) {
                    entry.set(field.substring("billentry.".length()),
                        value(source, sourceRow, selected.getEntryEntityKey(), fields.getString(field)));
                }
            }
            entry.set("srcbillentryid", sourceRow.getPkValue());
            entry.set("mainbillentryid", sourceRow.getPkValue());
        }
        result.targets().addAll(targets.values());
        return result;
    }

    /** The source value at the path; a reference stays a reference (a copy), not its id. */
    private static Object value(DynamicObject source, DynamicObject row, String entryKey, String path) {
        String[] segments = path.split("\\.");
        DynamicObject holder = segments[0].equals(entryKey) ? row : source;
        int from = segments[0].equals(entryKey) ? 1 : 0;
        Object value = holder;
        for (int i = from; i < segments.length && value instanceof DynamicObject; i++) {
            value = ((DynamicObject)value).get(segments[i]);
        }
        return value instanceof DynamicObject ? ((DynamicObject)value).copy(false) : value;
    }
}
