/*
 * Runs the backflush job on the sample store, using completion, report and process bills built by
 * SampleData.bill, then reads back the pick bills made from each source entry. The store is
 * reloaded before every test. Many tests first change a parameter or record to exercise one rule:
 * skipping existing bills, stock limits, auto-match stock, last-set remainders, an installed
 * extension, or a failing submit. backflush returns one message per source bill id, where an empty
 * string means no error.
 */
package kd.scmc.im.common.mdc.utils;

import static kd.scmc.im.SampleData.backflush;
import static kd.scmc.im.SampleData.bill;
import static kd.scmc.im.SampleData.pickQtys;
import static kd.scmc.im.SampleData.picks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.SampleData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoBackFlushUtilsTest {
    /** Completion bill MI-001: two entries on order entry 1101 (10 sets; C1 20 pcs, C2 5 kg, C3 not backflushed). */
    private static final String COMPLETION = bill(4001, "im_mdc_mftmanuinbill", "audit", "bf_pick", "",
        "4101:1:1101:4", "4102:2:1101:6");
    /** Completion bill MI-002 on order entry 1102 (C1 10 pcs, C4 by usage with 1 of 3 issued, C5 5 pcs). */
    private static final String COMPLETION2 = bill(4002, "im_mdc_mftmanuinbill", "audit", "bf_pick", "", "4103:1:1102:5");
    private Store store;

    @BeforeEach
    void load() throws Exception {
        store = SampleData.load();
    }

    /**
     * Writes into the pick bill entity's form parameters in the loaded store. The skip test uses
     * it to switch autobfskip.
     */
    private void setParameter(String key, Object value) {
        store.config("parameters").getJSONObject("form").getJSONObject("im_mdc_mftproorder").put(key, value);
    }

    private DynamicObject component(long stockId, long entryId) {
        return SampleData.row("pom_mftstock", stockId, "stockentry", entryId);
    }

    @Test
    void completionBillBecomesAuditedPickBills() {
        assertEquals(Collections.singletonMap(4001L, ""), backflush(COMPLETION));
        DynamicObject[] picks = picks(4101);
        assertEquals(1, picks.length);
        // Status C shows that the pick bill went all the way through audit.
        assertEquals("C", picks[0].getString("billstatus"));
        assertEquals(Arrays.asList("2101=8", "2102=2"), pickQtys(4101));
        assertEquals(Arrays.asList("2101=12", "2102=3"), pickQtys(4102));
        DynamicObject c1 = picks[0].getDynamicObjectCollection("billentry").get(0);
        // 8 pcs in the entry unit, 0.8 box rounded to 1 in the second unit; auto-matched to C1's stock
        assertEquals(0, c1.getBigDecimal("qty").compareTo(new BigDecimal(8)));
        assertEquals(0, c1.getBigDecimal("qtyunit2nd").compareTo(BigDecimal.ONE));
        assertEquals("L1", c1.getString("lot"));
        // The remaining returnable base quantity of a new pick row starts at its full base
        // quantity.
        assertEquals(c1.getBigDecimal("baseqty"), c1.getBigDecimal("remainreturnbaseqty"));
        assertEquals("B4001", c1.getString("srcbillnumber"));
    }

    @Test
    void existingPickBillsAreSkippedOrRemovedAndRedone() {
        backflush(COMPLETION);
        Object first = picks(4101)[0].getPkValue();
        // With skipping on, the rerun keeps the existing pick bill, so its id is unchanged.
        setParameter("autobfskip", true);
        assertEquals(Collections.singletonMap(4001L, ""), backflush(COMPLETION));
        assertEquals(first, picks(4101)[0].getPkValue());
        // With skipping off, the old pick bill is deleted from the store and a new one with a
        // different id takes its place.
        setParameter("autobfskip", false);
        assertEquals(Collections.singletonMap(4001L, ""), backflush(COMPLETION));
        assertEquals(1, picks(4101).length);
        assertNotEquals(first, picks(4101)[0].getPkValue());
        assertTrue(store.changed().contains("im_mdc_mftproorder#" + first));
        assertEquals(null, store.stored("im_mdc_mftproorder", first));
    }

    @Test
    void nothingToBackflushIsReportedOnlyForTheBackflushOperation() {
        // the report bill's time is B, order entry 1102's components are all time A
        assertEquals("B4301：第1行分录没有需要倒冲的数据。", backflush(bill(4301, "pom_mftorderreport", "backflush", "bf_pick", "",
            "4311:1:1102:5")).get(4301L));
        // The same bill under the audit operation gets an empty message, although nothing is
        // backflushed.
        assertEquals("", backflush(bill(4301, "pom_mftorderreport", "audit", "bf_pick", "", "4311:1:1102:5")).get(4301L));
    }

    @Test
    void aFailedPushIsReportedAndTheBatchGoesOn() {
        // The first bill names a push rule that does not exist. Its failure is recorded under its
        // own id, and the second bill is still processed.
        Map<Long, String> result = backflush(bill(4002, "im_mdc_mftmanuinbill", "audit", "nosuchrule", "", "4103:1:1102:5"),
            COMPLETION);
        assertTrue(result.get(4002L).startsWith("B4002：第1行分录 自动倒冲失败，下推领料单失败："), result.get(4002L));
        assertEquals("", result.get(4001L));
        assertEquals(0, picks(4103).length);
    }

    @Test
    void processBillsPushOnlyTheirOwnOperation() {
        // The oprno 20 bill is listed first. Each bill's pick takes only its own operation's
        // component: 2301 for oprno 10 and 2302 for oprno 20.
        Map<Long, String> result = backflush(
            bill(4202, "sfc_processreportbill", "audit", "bf_pick", "\"processseq\":1,\"oprno\":20,", "4221:1:1103:4"),
            bill(4201, "sfc_processreportbill", "audit", "bf_pick", "\"processseq\":1,\"oprno\":10,", "4211:1:1103:4"));
        assertEquals("", result.get(4201L) + result.get(4202L));
        assertEquals(Collections.singletonList("2301=8"), pickQtys(4211));
        assertEquals(Collections.singletonList("2302=4"), pickQtys(4221));
        // run again: the removed pick bill no longer counts as issued, so it is redone
        Object first = picks(4211)[0].getPkValue();
        backflush(bill(4201, "sfc_processreportbill", "audit", "bf_pick", "\"processseq\":1,\"oprno\":10,", "4211:1:1103:4"));
        assertNotEquals(first, picks(4211)[0].getPkValue());
        assertEquals(Collections.singletonList("2301=8"), pickQtys(4211));
    }

    @Test
    void onHandStockCutsAndDropsRowsWhenTheRuleIsOn() {
        // Turns on the organization's bfinvqty parameter for the component list, the rule under
        // which available stock cuts or removes pick rows.
        store.config("parameters").getJSONObject("org").getJSONObject("100").getJSONObject("pom_mftstock").put("bfinvqty", true);
        String result = backflush(COMPLETION2).get(4002L);
        assertEquals("B4002：第1行分录 部分倒冲成功。物料C4可用库存不足，基本数量由2调整为1。物料C5没有可用库存，已移除。", result);
        assertEquals(Arrays.asList("2201=10", "2202=1"), pickQtys(4103));
        DynamicObject c4 = picks(4103)[0].getDynamicObjectCollection("billentry").get(1);
        // The cut row's remaining returnable quantity follows the cut base quantity of 1, not the
        // 2 that was asked for.
        assertEquals(0, c4.getBigDecimal("remainreturnbaseqty").compareTo(BigDecimal.ONE));
    }

    @Test
    void autoMatchDropsRowsNoStockCovers() {
        store.stored("im_inv_realbalance", 5001).set("baseqty", 10);
        // C1 stock 10 covers the first entry's 8 but not the second's 12
        Map<Long, String> result = backflush(COMPLETION);
        assertEquals("B4001：第2行分录 部分倒冲成功。物料C1没有可匹配的库存，已移除。", result.get(4001L));
        // Only the C2 row of 3 is left on the second entry's pick bill.
        assertEquals(Collections.singletonList("2102=3"), pickQtys(4102));
    }

    @Test
    void theLastCompletionIssuesWhatIsLeftOfTheDemand() {
        // order of 3 sets, C2 10 kg: 3.33 per set; two sets issued 6.66 before
        store.stored("pom_mftstock", 2001).set("baseqty", 3);
        component(2001, 2102).set("demandqty", 10);
        component(2001, 2102).set("cansendqty", new BigDecimal("3.34"));
        component(2001, 2102).set("actissueqty", new BigDecimal("6.66"));
        // With 3.34 still sendable and one set completing, the pick issues the rest of the demand,
        // 10 minus 6.66, instead of 3.33.
        backflush(bill(4001, "im_mdc_mftmanuinbill", "audit", "bf_pick", "", "4101:1:1101:1"));
        assertTrue(pickQtys(4101).contains("2102=3.34"), pickQtys(4101).toString());
        // not the last: another entry of the batch completes the same order entry later
        store.remove("im_mdc_mftproorder", picks(4101)[0].getPkValue());
        backflush(bill(4001, "im_mdc_mftmanuinbill", "audit", "bf_pick", "", "4101:1:1101:1", "4102:2:1101:1"));
        assertTrue(pickQtys(4101).contains("2102=3.33"), pickQtys(4101).toString());
    }

    @Test
    void anInstalledExtensionReplacesTheDefault(@TempDir Path dir) throws Exception {
        Path services = dir.resolve("META-INF/services");
        Files.createDirectories(services);
        // The file under META-INF/services names TestBackFlushExt as the provider of the extension
        // interface, in the usual service-provider layout.
        Files.write(services.resolve("kd.sdk.scmc.im.mdc.extpoint.IAutoBackFlushExt"),
            TestBackFlushExt.class.getName().getBytes());
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // The directory is reached only through the thread's context class loader. The finally
        // block restores that loader so later tests run without the extension.
        Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, before));
        try {
            // The first pattern strips the bill prefix up to the full-width colon, and the second
            // strips each entry's failure prefix. What is left is the text the extension returned
            // for 4101 and 4102.
            assertEquals("ext:4101;ext:4102;", backflush(COMPLETION).get(4001L).replaceAll("^.*?：", "")
                .replaceAll("第\\d行分录 自动倒冲失败，", ""));
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
        // the extension cut every pick bill to its first row before save
        assertEquals(Collections.singletonList("2101=8"), pickQtys(4101));
    }

    @Test
    void billsSavedButNotAuditedAreRolledBack() {
        // Making the second unit required on pick rows makes submit fail after save, so the saved
        // bills have to be rolled back.
        store.config("required").getJSONArray("im_mdc_mftproorder").add("billentry.unit2nd");
        String result = backflush(COMPLETION2).get(4002L);
        assertTrue(result.startsWith("B4002：第1行分录 自动倒冲失败，提交领料单失败："), result);
        assertEquals(0, picks(4103).length);
        // This counts saved or submitted pick bills across the whole store, not only those made
        // from 4103.
        List<DynamicObject> left = QueryServiceHelper.query("im_mdc_mftproorder", "id",
            new QFilter[] {new QFilter("billstatus", "in", Arrays.asList("A", "B"))});
        assertEquals(1, left.size());
    }
}
