package kd.scmc.im;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Loads stubs/sample.json as the host does, and builds the inputs the host hands to the jobs. */
public final class SampleData {
    private SampleData() {
    }

    public static Store load() throws Exception {
        System.setProperty("kd.log", "off");
        return Store.load(Paths.get("stubs/sample.json"));
    }

    /** One backflush parameter of a source bill; entries are "entryId:seq:orderEntryId:baseqty". */
    public static String bill(long id, String entity, String operationkey, String botpid, String process, String... entries) {
        StringBuilder rows = new StringBuilder();
        for (String entry : entries) {
            String[] p = entry.split(":");
            rows.append(rows.length() > 0 ? "," : "").append(String.format(
                "'%s':{'seq':%s,'orderid':1001,'orderentryid':%s,'baseqty':%s}", p[0], p[1], p[2], p[3]));
        }
        return String.format("{'id':%d,'billno':'B%d','billentity':'%s','operationkey':'%s','biztime':'2026-12-01',"
            + "'ordername':'pom_mftorder','stockname':'pom_mftstock','targetname':'im_mdc_mftproorder','botpid':'%s',%s"
            + "'billentry':{%s}}", id, id, entity, operationkey, botpid, process, rows).replace('\'', '"');
    }

    @SuppressWarnings("unchecked")
    public static Map<Long, String> backflush(String... bills) {
        return (Map<Long, String>)Runner.run("backflush", "[" + String.join(",", bills) + "]");
    }

    /** The pick bills made from a source entry, in the store. */
    public static DynamicObject[] picks(long sourceEntryId) {
        return BusinessDataServiceHelper.load("im_mdc_mftproorder", "billentry",
            new QFilter[] {new QFilter("billentry.srcbillentryid", "=", sourceEntryId)});
    }

    /** The base quantity of each pick row made from the source entry, as "componentEntryId=qty". */
    public static List<String> pickQtys(long sourceEntryId) {
        List<String> qtys = new ArrayList<>();
        for (DynamicObject pick : picks(sourceEntryId)) {
            for (DynamicObject row : pick.getDynamicObjectCollection("billentry")) {
                qtys.add(row.get("mainbillentryid") + "=" + row.getBigDecimal("baseqty").stripTrailingZeros().toPlainString());
            }
        }
        return qtys;
    }

    public static DynamicObject stored(String entity, long id) {
        return Store.current().stored(entity, id);
    }

    /** The stored entry row with this id of a record of the entity. */
    public static DynamicObject row(String entity, long recordId, String entryName, long rowId) {
        for (DynamicObject row : stored(entity, recordId).getDynamicObjectCollection(entryName)) {
            if (Long.valueOf(rowId).equals(row.getPkValue())) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row " + rowId);
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }
}
