/*
 * Tests CreditControlService against saved schemes, archives and journals. Before each test, the
 * sales order registration is saved with amount, customer and duedate selectors. Each test then
 * makes its own scheme and archive under a dimension value no other test uses, so balances and
 * journals do not mix across tests. Lock state is probed from another thread through isFree, and
 * results are read as maps with success, billno and message keys.
 */
package kd.scmc.ccm.mservice;

import static kd.scmc.ccm.mservice.CreditControlExample.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CreditControlServiceTest {
    /**
     * One day in milliseconds, computed in long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final CreditControlService service = new CreditControlService();

    @Before
    public void registerSalesOrder() {
        // Tests that need other selectors call register again after this.
        register("sm_salorder", "amount", "customer", "duedate");
    }

    /**
     * Gives the bill's journals across all operation keys.
     */
    private static DynamicObject[] journalsOf(DynamicObject bill) {
        return BusinessDataServiceHelper.load("ccm_journal", "*",
            new QFilter("mainbillid", "=", bill.getLong("id")).toArray());
    }

    private static void assertArchive(DynamicObject archive, String balance, String reduceSum, String increaseSum) {
        assertEquals(new BigDecimal(balance), archive.getBigDecimal("balance"));
        assertEquals(new BigDecimal(reduceSum), archive.getBigDecimal("reducesum"));
        assertEquals(new BigDecimal(increaseSum), archive.getBigDecimal("increasesum"));
    }

    /**
     * The probe runs in another thread because DLock is reentrant: a try in the holding thread
     * would succeed anyway. It waits 10 ms.
     */
    private static boolean isFree(String key) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            DLock lock = DLock.createReentrant(key);
            boolean locked = lock.tryLock(10L);
            lock.unlock();
            return locked;
        }).get();
    }

    @Test
    public void checkCountsEarlierBillsOfTheCallOnBothRoutes() {
        saveArchive(saveScheme("customer"), "check", "1000");
        DynamicObject[] bills = {newOrder("SO-1", "check", "600", null), newOrder("SO-2", "check", "500", null)};
        List<Map<String, Object>> results = service.check(bills, "audit");
        assertEquals(true, results.get(0).get("success"));
        // 600 passes; 500 is then checked against the remaining 400, so it fails and its message
        // contains 400.
        assertEquals(false, results.get(1).get("success"));
        assertEquals("SO-2", results.get(1).get("billno"));
        assertTrue(results.get(1).get("message").toString().contains("400"));

        // Org 7 with isnewcredit set is expected to give the same results; the org is reset in
        // finally so later code runs under org 0.
        RequestContext.get().setOrgId(7L);
        SystemParamServiceHelper.saveAppParameter(new AppParam("0N6JIY2ETSPF", "15", 7L, 0L),
            Collections.singletonMap("isnewcredit", true));
        try {
            assertEquals(results, service.check(bills, "audit"));
        } finally {
            RequestContext.get().setOrgId(0L);
        }
        // An empty bill array is expected to give an empty list.
        assertTrue(service.check(new DynamicObject[0], "audit").isEmpty());
    }

    @Test
    public void missingBillFieldGivesFailedResult() {
        // The registration here has a salesorg selector that the order never fills; both check and
        // update are expected to return a failed result, not to throw, with a message about bill
        // entity fields having changed.
        saveScheme("salesorg");
        register("sm_salorder", "amount", "salesorg");
        DynamicObject[] bills = {newOrder("SO-3", "missing", "10", null)};
        for (List<Map<String, Object>> results : Arrays.asList(service.check(bills, "audit"),
            service.update(bills, "audit"))) {
            assertEquals(1, results.size());
            assertEquals(false, results.get(0).get("success"));
            assertEquals("SO-3", results.get(0).get("billno"));
            assertTrue(results.get(0).get("message").toString().contains("单据实体字段发现变化"));
        }
    }

    @Test
    public void updateReducesOnlyForPassingBills() throws Exception {
        DynamicObject archive = saveArchive(saveScheme("customer"), "update", "1000");
        DynamicObject[] bills = {newOrder("SO-4", "update", "600", null), newOrder("SO-5", "update", "500", null)};
        // update is expected to match check: 600 passes and 500 fails, leaving a balance of 400, a
        // reducesum of 600 and an increasesum of 0.
        assertEquals(service.check(bills, "audit"), service.update(bills, "audit"));
        assertArchive(archive, "400", "600", "0");
        DynamicObject[] journals = journalsOf(bills[0]);
        assertEquals(1, journals.length);
        assertEquals("REDUCE", journals[0].getString("direction"));
        // The failed bill gets no journal.
        assertEquals(0, journalsOf(bills[1]).length);
        String lockKey = archive.getLong("scheme.id") + ":update";
        // After update, the lock is expected to be free again.
        assertTrue(isFree(lockKey));

        // After a successful updateAndReturnLock, the key stays held and is returned, so the test
        // releases it by hand.
        Map<String, List> records = service.updateAndReturnLock(new DynamicObject[] {bills[1]}, "audit");
        assertEquals(Collections.singletonList(lockKey), records.get("lockKeys"));
        assertFalse(isFree(lockKey));
        DLock.createReentrant(lockKey).unlock();
        // Without an amount selector, the call is expected to throw NullPointerException and leave
        // the lock free.
        register("sm_salorder", "customer");
        assertThrows(NullPointerException.class, () -> service.updateAndReturnLock(bills, "audit"));
        assertTrue(isFree(lockKey));
    }

    @Test
    public void reduceAndIncreaseQuotaWriteJournals() {
        DynamicObject archive = saveArchive(saveScheme("customer"), "quota", "1000");
        DynamicObject[] bills = {newOrder("SO-6", "quota", "300", null)};
        assertEquals(true, service.reduceQuota(bills, "audit").get(0).get("success"));
        service.increaseQuota(bills, "unaudit");
        // A reduction of 300 followed by an increase of 300 returns the balance to 1000, with both
        // sums at 300.
        assertArchive(archive, "1000", "300", "300");
        DynamicObject[] journals = journalsOf(bills[0]);
        // This relies on the increase journal loading second.
        assertEquals("INCREASE", journals[1].getString("direction"));
        assertEquals("unaudit", journals[1].getString("op"));
    }

    @Test
    public void rebuildJournalsTakeTheBillsCurrentAmount() {
        DynamicObject archive = saveArchive(saveScheme("customer"), "rebuild", "1000");
        DynamicObject[] bills = {newOrder("SO-7", "rebuild", "300", null)};
        service.reduceQuota(bills, "audit");
        bills[0].set("amount", new BigDecimal("200"));
        service.rebuildJournal(bills, "audit");
        // The old 300 reduction is reversed and 200 is written: 1000 - 200 = 800, and the
        // reducesum is 200.
        assertArchive(archive, "800", "200", "0");
        assertEquals(1, journalsOf(bills[0]).length);

        service.rebuildJournals(bills, "audit", Collections.singletonMap("direction", "INCREASE"));
        // The REDUCE 200 is reversed to a balance of 1000, and INCREASE 200 gives 1200, with a
        // reducesum of 0 and an increasesum of 200.
        assertArchive(archive, "1200", "0", "200");
        assertEquals("INCREASE", journalsOf(bills[0])[0].getString("direction"));
    }

    @Test
    public void rollbackRestoresArchiveAndDeletesJournals() throws Exception {
        DynamicObject archive = saveArchive(saveScheme("customer"), "rollback", "1000");
        // Two schemes each hold an archive for "rollback", so the bill reaches two archives; only
        // the first is asserted.
        DynamicObject other = saveArchive(saveScheme("customer"), "rollback", "1000");
        DynamicObject bill = newOrder("SO-8", "rollback", "300", null);
        List<Long> ids = Collections.singletonList(bill.getLong("id"));
        service.update(new DynamicObject[] {bill}, "audit");
        // An unknown bill id is expected to change nothing.
        service.rollbackCreditJournal(Collections.singletonList(-1L), "audit");
        assertArchive(archive, "700", "300", "0");
        service.rollbackCreditJournal(ids, "audit");
        assertArchive(archive, "1000", "0", "0");
        assertEquals(0, journalsOf(bill).length);

        service.update(new DynamicObject[] {bill}, "audit");
        // Another thread takes the second scheme's key without waiting and keeps it, so the
        // rollback that follows is expected to throw, leave the balance at 700, and leave the
        // first key free.
        CompletableFuture.runAsync(() -> DLock.createReentrant(other.getLong("scheme.id") + ":rollback").tryLock(0L))
            .get();
        assertThrows(KDBizException.class, () -> service.rollbackCreditJournal(ids, "audit"));
        assertArchive(archive, "700", "300", "0");
        assertTrue(isFree(archive.getLong("scheme.id") + ":rollback"));
    }

    @Test
    public void queryBalancesOfBillAndScheme() {
        DynamicObject scheme = saveScheme("customer");
        saveArchive(scheme, "balance", "1000");
        saveArchive(saveScheme("customer"), "balance", "500");
        DynamicObject bill = newOrder("SO-9", "balance", "100", null);
        // Both schemes reach the bill's value, so two rows are expected; the next line relies on
        // the second scheme coming second.
        assertEquals(2, service.queryBalance(bill).size());
        assertEquals(new BigDecimal("500"), service.queryBalanceNew(bill).get(1).get("balance"));

        HashSet<String> values = new HashSet<>(Arrays.asList("balance", "nobalance"));
        // "nobalance" has no archive, so only one row is expected.
        assertEquals(1, service.queryBalancebyScheme(scheme.getLong("id"), values).size());
        Map<String, Object> result = service.queryBalancebySchemeNew(scheme.getLong("id"), values).get(0);
        assertEquals(scheme.getLong("id"), result.get("schemeId"));
        assertEquals("balance", result.get("dimensionValue"));
        assertEquals(new BigDecimal("1000"), result.get("quota"));
    }

    @Test
    public void amountDayAndOverdueSums() {
        DynamicObject scheme = saveScheme("customer");
        saveArchive(scheme, "sumA", "1000");
        saveArchive(scheme, "sumB", "1000");
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        DynamicObject overdue = newOrder("SO-10", "sumA", "100", yesterday);
        DynamicObject notDue = newOrder("SO-11", "sumA", "200", new Date(System.currentTimeMillis() + DAY));
        DynamicObject earlier = newOrder("SO-12", "sumB", "50", yesterday);
        // Due dates: sumA has 100 overdue and 200 not yet due; sumB has 50 overdue. The increase
        // of 80 below has no due date.
        service.reduceQuota(new DynamicObject[] {overdue, notDue, earlier}, "audit");
        service.increaseQuota(new DynamicObject[] {newOrder("SO-13", "sumB", "80", null)}, "audit");
        DynamicObject journal = journalsOf(earlier)[0];
        // Moving this journal's bizdate to yesterday takes it out of the day sum.
        journal.set("bizdate", yesterday);
        SaveServiceHelper.update(new DynamicObject[] {journal});

        List<String> values = Arrays.asList("sumA", "sumB");
        // Amount sum: sumA 100 + 200 = 300, and sumB 50 - 80 = -30. Day sum: sumB counts only the
        // -80.
        assertSums("300", "-30", service.queryAmountSum("customer", values));
        assertSums("300", "-80", service.queryDaySum("customer", values));
        // Overdue: sumA counts only the 100; sumB gives 50 - 80 = -30, which is clamped to 0.
        assertSums("100", "0", service.queryOverdueAmt("customer", values));
    }

    /**
     * Relies on the rows following the order of the requested values.
     */
    private static void assertSums(String sumA, String sumB, List<Map<String, Object>> rows) {
        assertEquals("sumA", rows.get(0).get("dimensionvalue"));
        assertEquals(new BigDecimal(sumA), rows.get(0).get("amount"));
        assertEquals(new BigDecimal(sumB), rows.get(1).get("amount"));
    }

    @Test
    public void configurationReads() {
        register("sm_salorder", "amount", "customer");
        // The registered fields are expected back, plus billno.
        assertEquals(new HashSet<>(Arrays.asList("amount", "customer", "billno")),
            service.getCreditEntityConfigField("sm_salorder"));
        assertThrows(KDBizException.class, () -> service.getCreditEntityConfigField("ar_finarbill"));

        // Without a global config, the handler name is expected to be an empty string; once the
        // config is saved, the value is expected trimmed.
        assertEquals("", service.getExtCheckHandlerName());
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ccm_globalconfig");
        config.set("key", "CheckResultHandler");
        config.set("value", " kd.scmc.ccm.ext.MyHandler ");
        SaveServiceHelper.save(new DynamicObject[] {config});
        assertEquals("kd.scmc.ccm.ext.MyHandler", service.getExtCheckHandlerName());
    }
}
