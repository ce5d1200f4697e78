/*
 * Checks the backflush status that AutoBackFlushUtils sets on source entries.
 * updateBFStatusByEntryId reads the store and writes backflushstatus on the given entry ids, and
 * updateSourceBFStatus rolls entry statuses up into one status per source bill. Several tests
 * change pick quantities or order entry state between a backflush run and the status update.
 */
package kd.scmc.im.common.mdc.utils;

import static kd.scmc.im.SampleData.backflush;
import static kd.scmc.im.SampleData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Store;
import kd.scmc.im.SampleData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BackFlushStatusTest {
    private Store store;

    @BeforeEach
    void load() throws Exception {
        store = SampleData.load();
    }

    private static String status(String entity, long billId, String entryName, long entryId) {
        return SampleData.row(entity, billId, entryName, entryId).getString("backflushstatus");
    }

    @Test
    void entriesReadCAfterTheirBackflush() {
        backflush(bill(4001, "im_mdc_mftmanuinbill", "audit", "bf_pick", "", "4101:1:1101:4"));
        // Only 4101 was backflushed, yet both entries are passed to one update.
        AutoBackFlushUtils.updateBFStatusByEntryId(Arrays.asList(4101L, 4102L), "im_mdc_mftmanuinbill");
        assertEquals("C", status("im_mdc_mftmanuinbill", 4001, "billentry", 4101));
        // nothing issued for 4102 yet: no component has a downstream row, so the roll-up keeps its default
        assertEquals("B", status("im_mdc_mftmanuinbill", 4001, "billentry", 4102));
        AutoBackFlushUtils.updateBFStatusByEntryId(Arrays.asList(4311L), "pom_mftorderreport");
        assertEquals("F", status("pom_mftorderreport", 4301, "sumentry", 4311));
        AutoBackFlushUtils.updateBFStatusByEntryId(Arrays.asList(4103L), "im_mdc_ominbill");
        assertEquals("A", status("im_mdc_mftmanuinbill", 4002, "billentry", 4103));
    }

    @Test
    void componentStatusesFollowIssuedAgainstRequired() {
        backflush(bill(4001, "im_mdc_mftmanuinbill", "audit", "bf_pick", "", "4101:1:1101:4"));
        // C1 requires 8 and C2 2: issued 0 (all returned) gives A for both
        setRemain("0", "0");
        assertEquals("A", update());
        // C1 fully issued at 8 while C2 gets 1 of its 2 gives B.
        setRemain("8", "1");
        assertEquals("B", update());
        // Issuing 9 against C1's 8 gives E even though C2 is met exactly.
        setRemain("9", "2");
        assertEquals("E", update());
    }

    private void setRemain(String c1, String c2) {
        // Finds the pick bill made from B4001 and changes rows 0 and 1, which are C1 and C2. It
        // then puts the bill back so the next status update reads the new values.
        store.load("im_mdc_mftproorder", null).stream().filter(b -> "B4001".equals(
            b.getDynamicObjectCollection("billentry").get(0).getString("srcbillnumber"))).forEach(b -> {
                b.getDynamicObjectCollection("billentry").get(0).set("remainreturnbaseqty", new BigDecimal(c1));
                b.getDynamicObjectCollection("billentry").get(1).set("remainreturnbaseqty", new BigDecimal(c2));
                store.put(b);
            });
    }

    /**
     * Updates entry 4101 of bill 4001 and returns its new status.
     */
    private String update() {
        AutoBackFlushUtils.updateBFStatusByEntryId(Arrays.asList(4101L), "im_mdc_mftmanuinbill");
        return status("im_mdc_mftmanuinbill", 4001, "billentry", 4101);
    }

    @Test
    void rollUpFollowsTheWorkedCases() {
        // Each pair lists the entry statuses of one source bill and the expected roll-up. F
        // alongside A gives A, C with E gives E, A mixed with C gives B, and no entries gives F.
        String[][] cases = {{"F,F", "F"}, {"F,A,A", "A"}, {"C,C", "C"}, {"C,E", "E"}, {"A,C", "B"}, {"", "F"}};
        for (String[] c : cases) {
            Map<String, String> bfStatus = new HashMap<>();
            Set<String> keys = new HashSet<>();
            String[] statuses = c[0].isEmpty() ? new String[0] : c[0].split(",");
            for (int i = 0; i < statuses.length; i++) {
                // Each key is listed under bill 1 in billInfo and mapped to its status in
                // bfStatus. The roll-up lands in result under that bill id.
                keys.add("A,1," + i);
                bfStatus.put("A,1," + i, statuses[i]);
            }
            Map<Object, Set<String>> billInfo = new HashMap<>();
            billInfo.put(1L, keys);
            Map<Object, String> result = new HashMap<>();
            AutoBackFlushUtils.updateSourceBFStatus(result, billInfo, bfStatus);
            assertEquals(c[1], result.get(1L), c[0]);
        }
    }

    @Test
    void aClosedOrderEntryCountsUnfinishedComponentsAsNotBackflushed() {
        backflush(bill(4201, "sfc_processreportbill", "audit", "bf_pick", "\"processseq\":1,\"oprno\":10,", "4211:1:1103:4"));
        // Closes order entry 1103, at which point only the oprno 10 report entry has been
        // backflushed.
        SampleData.row("pom_mftorder", 1001, "treeentryentity", 1103).set("bizstatus", "C");
        AutoBackFlushUtils.updateBFStatusByEntryId(Arrays.asList(4211L, 4221L), "sfc_processreportbill");
        assertEquals("C", status("sfc_processreportbill", 4201, "sumentry", 4211));
        // The oprno 20 entry was never backflushed, so on a closed order entry it reads F, and its
        // bill is written back to the store.
        assertEquals("F", status("sfc_processreportbill", 4202, "sumentry", 4221));
        assertTrue(store.changed().contains("sfc_processreportbill#4202"));
    }
}
