/*
 * Exercises the reservation step of backflushing against the sample store reloaded before each
 * test. The tests cover a full backflush with reservation on, the link from reservation rows to
 * saved pick bills, and how reservation rows are sorted into failed and partial ones. Each reads
 * its outcome from the returned message, the pick-bill quantities or the store's record of changed
 * keys.
 */
package kd.scmc.im.common.mdc.utils;

import static kd.scmc.im.SampleData.backflush;
import static kd.scmc.im.SampleData.bill;
import static kd.scmc.im.SampleData.pickQtys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Store;
import kd.scmc.im.SampleData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReserveBackFlushUtilsTest {
    private Store store;

    @BeforeEach
    void load() throws Exception {
        store = SampleData.load();
    }

    @Test
    void reservationCutsTheRowsToWhatIsReservedAndIsDeletedAfterwards() {
        // Turns on the execreserve parameter in the store's configuration before the backflush
        // runs, so the run takes the reservation path.
        store.config("parameters").getJSONObject("form").getJSONObject("im_mdc_mftproorder").put("execreserve", true);
        // C1 fully in stock, C4 1 of 2, C5 none
        String result = backflush(bill(4002, "im_mdc_mftmanuinbill", "audit", "bf_pick", "", "4103:1:1102:5")).get(4002L);
        assertEquals("B4002：第1行分录 部分倒冲成功。物料C4部分预留，基本数量由2调整为1。物料C5预留失败：没有可预留的库存。", result);
        // Exactly two pick rows remain. The second holds 1, the quantity the message reports in
        // place of 2, and no row is left for the component that reserved nothing.
        assertEquals(Arrays.asList("2201=10", "2202=1"), pickQtys(4103));
        // A reservation record was written during the run, yet the store holds none afterwards, so
        // it was removed before the backflush returned.
        assertTrue(store.changed().stream().anyMatch(key -> key.startsWith("im_mdc_reqreserve#")));
        assertTrue(store.load("im_mdc_reqreserve", null).isEmpty());
    }

    @Test
    void reservationRowsAreTiedToTheSavedPickBills() {
        // An empty errorstr means the reservation was made; reserveid then names the saved
        // reservation record.
        Map<String, Object> res = AutoBackFlushUtils.dealProorderReserve(
            new ArrayList<>(Arrays.asList(store.load("im_mdc_mftproorder", null).get(1))), new HashMap<>(),
            StockBackFlushUtils.getMftproorderSystemArg("im_mdc_mftproorder"));
        assertEquals("", res.get("errorstr"));
        String reserveId = (String)res.get("reserveid");
        // Ties the reservation to pick bill 3002, so its first row then carries that bill and its
        // entry 3201.
        ReserveBackFlushUtils.ModifyReserveRelease(reserveId, Arrays.asList(3002L));
        DynamicObject row = store.stored("im_mdc_reqreserve", Long.parseLong(reserveId)).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(3201L, row.get("billentryid"));
        assertEquals(3002L, row.get("billid"));
    }

    @Test
    void failedAndPartialRowsAreSplit() {
        DynamicObject reqreserve = new DynamicObject(new DynamicObjectType("im_mdc_reqreserve"));
        // Each row is entry id, base quantity and reserved quantity: none, part and all of 5
        // reserved.
        long[][] rows = {{1, 5, 0}, {2, 5, 3}, {3, 5, 5}};
        for (long[] r : rows) {
            DynamicObject row = reqreserve.getDynamicObjectCollection("entryentity").addNew();
            row.set("billentryid", r[0]);
            row.set("baseqty", new BigDecimal(r[1]));
            row.set("reservebaseqty", new BigDecimal(r[2]));
        }
        Map<Long, String> failed = new HashMap<>();
        Map<Long, BigDecimal> partial = new HashMap<>();
        // With no error text, the row that reserved nothing is failed, the row with 3 of 5 is
        // partial at 3, and the fully reserved row is in neither map.
        ReserveBackFlushUtils.dealErrorMsg("", reqreserve, failed, partial);
        assertEquals(Collections.singleton(1L), failed.keySet());
        assertEquals(Collections.singletonMap(2L, new BigDecimal(3)), partial);
        failed.clear();
        partial.clear();
        // With error text, every row fails with that text and none is partial, whatever it
        // reserved.
        ReserveBackFlushUtils.dealErrorMsg("save failed", reqreserve, failed, partial);
        assertEquals(3, failed.size());
        assertEquals("save failed", failed.get(3L));
        assertTrue(partial.isEmpty());
    }
}
