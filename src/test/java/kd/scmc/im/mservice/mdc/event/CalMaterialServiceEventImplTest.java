/*
 * Drives the material-calculation event handler with JSON events built from the sample orders and
 * checks both what it writes back and what it publishes. For a save, the handler computes picked
 * sets and pick status only for the requested entries. Close-type operations instead publish
 * closeMftOrder events, whose batches are sized by a system property that is cleared after each
 * test.
 */
package kd.scmc.im.mservice.mdc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.SampleData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalMaterialServiceEventImplTest {
    private Store store;

    @BeforeEach
    void load() throws Exception {
        store = SampleData.load();
    }

    @AfterEach
    void clear() {
        // Clears the batch-size property so the size set by one test does not carry into the next.
        System.clearProperty("mmc.closeMftOrder.batch.size");
    }

    private Object handle(String operate, String iscloseorder, String... entryIds) {
        // The order ids include a non-numeric one. The single quotes are turned into JSON double
        // quotes after formatting, so the entry ids, already quoted by toJSONString, are
        // unaffected.
        String source = String.format("{'orderids':['1001','1002','abc'],'orderentryids':%s,'modetype':'1','operate':'%s',"
            + "'iscloseorder':'%s','isautocal':'1'}", JSON.toJSONString(entryIds), operate, iscloseorder).replace('\'', '"');
        // The handler is expected to answer with the event id, 9 here.
        return new CalMaterialServiceEventImpl().handleEvent(new KDBizEvent(9L, source));
    }

    private static DynamicObject entry(long orderId, long entryId) {
        return SampleData.row("pom_mftorder", orderId, "treeentryentity", entryId);
    }

    private static List<Integer> batchSizes(Store store) {
        List<Integer> sizes = new ArrayList<>();
        for (String[] event : store.published()) {
            // Every published event must be a closeMftOrder event whose body lists its batch of
            // entry ids.
            assertEquals("closeMftOrder", event[0]);
            sizes.add(JSON.parseObject(event[1]).getJSONArray("orderentryids").size());
        }
        return sizes;
    }

    @Test
    void saveCalculatesAndSavesTheRequestedEntriesOnly() {
        assertEquals(9L, handle("save", "0", "1101", "1102", "1201"));
        // the least component (C1: 10 of 20 issued) covers 5 of 10 sets; nothing of 1102 is audited; 1201 is complete
        assertEquals(0, entry(1001, 1101).getBigDecimal("pickingpairs").compareTo(new BigDecimal(5)));
        assertEquals("B", entry(1001, 1101).getString("pickstatus"));
        assertEquals("A", entry(1001, 1102).getString("pickstatus"));
        assertEquals(new BigDecimal("4.00"), entry(1002, 1201).getBigDecimal("pickingpairs"));
        assertEquals("C", entry(1002, 1201).getString("pickstatus"));
        // Entry 1103 was not requested, so it keeps status A and zero sets.
        assertEquals("A", entry(1001, 1103).getString("pickstatus"));
        assertEquals(0, entry(1001, 1103).getBigDecimal("pickingpairs").signum());
        // Saving publishes no close events.
        assertTrue(store.published().isEmpty());
    }

    @Test
    void setsAreRoundedByTheUnitPrecisionType() throws Exception {
        // precision type 2 rounds down (1 would round half up)
        SampleData.row("im_mdc_mftproorder", 3001, "billentry", 3103).set("baseqty", 7);
        SampleData.row("pom_mftorder", 1002, "treeentryentity", 1201).set("qty", new BigDecimal("1.7"));
        try (Statement statement = store.connection().createStatement()) {
            // Sets unit 502 to one decimal place, rounded down, directly in the H2 table the
            // handler reads.
            statement.execute("update T_bd_Measureunit set fprecision = 1, fprecisiontype = '2' where fid = 502");
        }
        handle("save", "0", "1201");
        // 7 x 1.7 / 8 = 1.4875 in the entry's unit
        assertEquals(new BigDecimal("1.4"), entry(1002, 1201).getBigDecimal("pickingpairs"));
        assertEquals("B", entry(1002, 1201).getString("pickstatus"));
    }

    @Test
    void closeOperationsPublishTheEntriesInBatches() {
        System.setProperty("mmc.closeMftOrder.batch.size", "2");
        // With a batch size of 2, the three entries go out as one batch of 2 and one of 1.
        handle("shut", "0", "1101", "1102", "1201");
        assertEquals(2, store.published().size());
        assertEquals(3, batchSizes(store).stream().mapToInt(Integer::intValue).sum());
        assertTrue(batchSizes(store).contains(1));
        store.published().clear();
        // An audit publishes only when iscloseorder is 1. A chargeagainst publishes even with 0,
        // so the two calls that follow give one event each.
        handle("audit", "0", "1101");
        assertTrue(store.published().isEmpty());
        handle("audit", "1", "1101");
        handle("chargeagainst", "0", "1101");
        assertEquals(2, store.published().size());
    }
}
