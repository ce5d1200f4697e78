/*
 * Checks the static lookup of unit precisions from the measure-unit table, and a trial run of the
 * set calculation. The trial returns sets per entry and operation but writes nothing to the store.
 */
package kd.scmc.im.mservice.mdc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Store;
import kd.scmc.im.SampleData;
import kd.scmc.im.mservice.mdc.context.SimulateContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalMaterialServiceOpTest {
    private Store store;

    @BeforeEach
    void load() throws Exception {
        store = SampleData.load();
    }

    private static HashSet<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void precisionsComeFromTheMeasureUnitTable() {
        Map<String, String> expected = new HashMap<>();
        expected.put("501", "0@@1");
        expected.put("502", "2@@1");
        // Each value joins two columns of the unit row with @@. Unit 999 has no row, so it gets no
        // entry, and an empty id set gives an empty map.
        assertEquals(expected, CalMaterialServiceOp.getMeasureunitData(set("501", "502", "999")));
        assertTrue(CalMaterialServiceOp.getMeasureunitData(set()).isEmpty());
    }

    @Test
    void trialGivesTheSetsPerOperationAndSavesNothing() {
        // Keys join the entry id, "1" and the operation number with @@. An entry gets one key per
        // operation that holds its components.
        Map<String, BigDecimal> sets = new CalMaterialServiceOp(set("1001", "1002"), set("1101", "1201"), "1", "1")
            .invokeWithOprPickQtyMap(new SimulateContext(false));
        // 1101: operation 10 holds C1 (10 of 20 issued for 10 sets: 5); operation 20 holds C2 and C3 (10 each)
        assertEquals(0, sets.get("1101@@1@@10").compareTo(new BigDecimal("5")));
        assertEquals(0, sets.get("1101@@1@@20").compareTo(new BigDecimal("10")));
        assertEquals(new BigDecimal("4.00"), sets.get("1201@@1@@10"));
        assertEquals(3, sets.size());
        // A SimulateContext built with false leaves the store unchanged.
        assertTrue(store.changed().isEmpty());
        assertTrue(new CalMaterialServiceOp(set(), set(), "1", "1").invokeWithOprPickQtyMap(new SimulateContext(false)).isEmpty());
    }
}
