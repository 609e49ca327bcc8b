/*
 * Runs credit control for bills against credit archives, each archive holding a balance, a reduce
 * sum and an increase sum. Bill paths resolve a bill through its entity config, whose selector
 * rows map keys such as amount, duedate and each scheme's dimension to bill fields; getArchives
 * then finds, for each scheme, the archive whose dimensionvalue equals the bill's field value.
 * check compares amounts with balances and writes nothing. update, changeBalance and
 * rebuildJournals lock the archives' keys with DLock, change balances through changeArchive, write
 * one ccm_journal row per bill and archive, and release the locks through TX commit listeners. The
 * query methods read archives or sum journals per dimension value, and Monitor collects a trace
 * line for each check and change.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.monitor.Monitor;

public class CreditService {
    /**
     * Direction of a balance reduction; changeArchive and sumJournals treat every other direction
     * string as an increase.
     */
    private static final String REDUCE = "REDUCE";

    /**
     * 逐张检查单据金额是否超出其各档案的可用余额，同一批中先通过的单据占用的金额先扣除。
     */
    public List<CheckResult> check(DynamicObject[] bills, String operateKey) {
        // Holds amounts taken by bills that passed earlier in this call, keyed by archive id; it
        // lives only for this call, so check itself changes no archive.
        Map<Long, BigDecimal> occupied = new HashMap<>(16);
        List<CheckResult> results = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject entityConfig = getEntityConfig(bill);
            BigDecimal amount = bill.getBigDecimal(getSelectorField(entityConfig, "amount"));
            List<DynamicObject> archives = getArchives(bill, entityConfig);
            CheckResult result = newSuccessResult(bill);
            for (DynamicObject archive : archives) {
                // Example: one archive has a balance of 1000, and the bills are 600 and 500. The
                // first bill sees 1000 and passes, leaving 600 occupied. The second sees 400,
                // fails, and its message shows 400 and 500.
                BigDecimal available = archive.getBigDecimal("balance")
                    .subtract(occupied.getOrDefault(archive.getLong("id"), BigDecimal.ZERO));
                Monitor.add("check " + getLockKey(archive) + ": " + available + " - " + amount);
                // Only the first archive that falls short sets the message; later archives are
                // still traced but cannot overwrite it.
                if (result.isSuccess() && amount.compareTo(available) > 0) {
                    result.setSuccess(false);
                    result.setMessage(String.format(ResManager.loadKDString(
                        "信用维度值“%s”的可用余额%s不足，单据金额%s。", "CreditService_0",
                        "scmc-ccm-mservice", new Object[0]), archive.getString("dimensionvalue"), available, amount));
                }
            }
            // A failed bill occupies nothing, and a passing bill occupies its full amount on each
            // of its archives.
            if (result.isSuccess()) {
                archives.forEach(archive -> occupied.merge(archive.getLong("id"), amount, BigDecimal::add));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * 加锁、检查，为通过的单据削减余额，锁在事务结束时释放。
     */
    public List<CheckResult> update(DynamicObject[] bills, String operateKey) {
        // Locks are taken before the check, so another call that locks the same scheme:value keys
        // cannot change these balances between the check and the reduction. If any lock fails,
        // lock throws before anything is checked.
        unlockOnEnded(lock(bills));
        return checkAndReduce(bills, operateKey);
    }

    /**
     * 同update，但锁只在事务回滚时释放，其键返回给调用方。
     */
    public Map<String, List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {
        Map<String, List> records = new HashMap<>(4);
        List<String> lockKeys = lock(bills);
        // Unlike update, a commit leaves the locks held; the caller gets their keys under lockKeys
        // and must release them.
        TX.addCommitListener(rollbacked -> {
            if (rollbacked) {
                unlock(lockKeys);
            }
        });
        records.put("lockKeys", lockKeys);
        records.put("checkResults", checkAndReduce(bills, operateKey));
        return records;
    }

    private List<CheckResult> checkAndReduce(DynamicObject[] bills, String operateKey) {
        List<CheckResult> checkResults = check(bills, operateKey);
        // The index keeps each bill aligned with its check result; only bills that passed get
        // journals and balance reductions.
        writeJournals(IntStream.range(0, bills.length).filter(i -> checkResults.get(i).isSuccess())
            .mapToObj(i -> bills[i]).collect(Collectors.toList()), operateKey, REDUCE);
        return checkResults;
    }

    public List<CheckResult> reduceBalance(DynamicObject[] bills, String operateKey) {
        return changeBalance(bills, operateKey, REDUCE);
    }

    public List<CheckResult> increaseBalance(DynamicObject[] bills, String operateKey) {
        return changeBalance(bills, operateKey, "INCREASE");
    }

    private List<CheckResult> changeBalance(DynamicObject[] bills, String operateKey, String direction) {
        unlockOnEnded(lock(bills));
        // No balance check runs on this path, and every bill gets a success result.
        writeJournals(Arrays.asList(bills), operateKey, direction);
        return newSuccessResults(bills);
    }

    public List<CheckResult> rebuildJournal(DynamicObject[] bills, String operateKey) {
        // A null param makes the rewrite use REDUCE.
        return rebuildJournals(bills, operateKey, null);
    }

    /**
     * 删除单据本操作的流水并从档案中退回其金额，再按单据当前的值重写，方向取参数direction，默认REDUCE。
     */
    public List<CheckResult> rebuildJournals(DynamicObject[] bills, String operateKey, Map<String, Object> param) {
        unlockOnEnded(lock(bills));
        List<Long> billIds = Stream.of(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // The same filters drive both the reversal and the delete, so only journals of this
        // operation key for these bills are touched.
        QFilter[] filters = {new QFilter("op", "=", operateKey), new QFilter("mainbillid", "in", billIds)};
        for (DynamicObject journal : BusinessDataServiceHelper.load("ccm_journal", "archiveid,direction,amount",
            filters)) {
            DynamicObject archive = BusinessDataServiceHelper.loadSingleFromCache(journal.getLong("archiveid"),
                "ccm_archive");
            // Negating the old amount undoes it. Example: an old REDUCE of 300, on an archive at
            // balance 700 and reducesum 300, gives balance 1000 and reducesum 0 before the bill's
            // current amount is written again.
            changeArchive(archive, journal.getString("direction"), journal.getBigDecimal("amount").negate());
        }
        // The delete comes after the reversal, which needs each journal's direction and amount.
        DeleteServiceHelper.delete("ccm_journal", filters);
        writeJournals(Arrays.asList(bills), operateKey,
            param == null ? REDUCE : String.valueOf(param.getOrDefault("direction", REDUCE)));
        return newSuccessResults(bills);
    }

    // 按单据的各档案增减余额并各记一条流水
    private void writeJournals(List<DynamicObject> bills, String operateKey, String direction) {
        for (DynamicObject bill : bills) {
            DynamicObject entityConfig = getEntityConfig(bill);
            BigDecimal amount = bill.getBigDecimal(getSelectorField(entityConfig, "amount"));
            // This is null when duedate is not registered, so the journal's duedate stays null and
            // queryOverdueAmt never counts that reduction as overdue.
            String dueDateField = getSelectorField(entityConfig, "duedate");
            // Each archive of the bill gets the full amount and its own journal, so a bill under
            // two schemes writes two journals.
            for (DynamicObject archive : getArchives(bill, entityConfig)) {
                changeArchive(archive, direction, amount);
                DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("ccm_journal");
                journal.set("scheme", archive.get("scheme"));
                journal.set("dimensionvalue", archive.getString("dimensionvalue"));
                journal.set("archiveid", archive.getLong("id"));
                journal.set("direction", direction);
                journal.set("amount", amount);
                journal.set("mainbillid", bill.getLong("id"));
                journal.set("billno", bill.getString("billno"));
                journal.set("op", operateKey);
                journal.set("traceid", RequestContext.get().getTraceId());
                // The business date is the time of writing, not a date from the bill; queryDaySum
                // filters on it.
                journal.set("bizdate", new Date());
                journal.set("duedate", dueDateField == null ? null : bill.get(dueDateField));
                SaveServiceHelper.save(new DynamicObject[] {journal});
            }
        }
    }

    // 按方向累加档案的削减额或补充额，并增减余额
    private static void changeArchive(DynamicObject archive, String direction, BigDecimal amount) {
        boolean isReduce = REDUCE.equals(direction);
        String sumField = isReduce ? "reducesum" : "increasesum";
        // The amount is negative during a rebuild reversal, which lowers the sum.
        archive.set(sumField, archive.getBigDecimal(sumField).add(amount));
        // Example: a balance of 1000 with REDUCE 300 gives 700; INCREASE 300 on 700 gives 1000
        // again.
        archive.set("balance", archive.getBigDecimal("balance").add(isReduce ? amount.negate() : amount));
        // Each archive is saved at once, one update per change.
        SaveServiceHelper.update(new DynamicObject[] {archive});
        Monitor.add(direction + " " + getLockKey(archive) + ": " + amount);
    }

    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {
        // Gives one row per archive the bill reaches through its schemes.
        return toBalanceResults(getArchives(bill, getEntityConfig(bill)).stream());
    }

    public List<QueryBalanceResult> queryBalancebyScheme(Long schemeId, Set<String> dimensionvalueStrs) {
        // A value with no archive under the scheme yields no row.
        return toBalanceResults(Stream.of(BusinessDataServiceHelper.load("ccm_archive",
            "scheme,dimensionvalue,quota,balance", new QFilter[] {new QFilter("scheme.id", "=", schemeId),
                new QFilter("dimensionvalue", "in", dimensionvalueStrs)})));
    }

    private static List<QueryBalanceResult> toBalanceResults(Stream<DynamicObject> archives) {
        return archives.map(archive -> {
            QueryBalanceResult result = new QueryBalanceResult();
            // scheme.id is read through the archive's scheme reference.
            result.setSchemeId(archive.getLong("scheme.id"));
            result.setDimensionValue(archive.getString("dimensionvalue"));
            result.setQuota(archive.getBigDecimal("quota"));
            result.setBalance(archive.getBigDecimal("balance"));
            return result;
        }).collect(Collectors.toList());
    }

    public List<Map<String, Object>> queryAmountSum(String dimension, List<String> dimensionvalueStrs) {
        // Every journal counts, with no date filter.
        return sumJournals(dimension, dimensionvalueStrs, journal -> true, false);
    }

    /**
     * 日发生额：业务日期为今天的流水
     */
    public List<Map<String, Object>> queryDaySum(String dimension, List<String> dimensionvalueStrs) {
        Date today = today();
        // today is local midnight, so a journal counts when its bizdate is today or later.
        return sumJournals(dimension, dimensionvalueStrs,
            journal -> !((Date) journal.get("bizdate")).before(today), false);
    }

    /**
     * 逾期金额：到期日早于今天的削减，减去所有补充，不小于0
     */
    public List<Map<String, Object>> queryOverdueAmt(String dimension, List<String> dimensionvalueStrs) {
        Date today = today();
        // Keeps every increase, but only those reductions whose due date is before today's
        // midnight; a reduction without a duedate is left out. Example: an overdue reduction of 50
        // and an increase of 80 sum to -30, which is reported as 0.
        return sumJournals(dimension, dimensionvalueStrs, journal -> !REDUCE.equals(journal.getString("direction"))
            || journal.get("duedate") != null && ((Date) journal.get("duedate")).before(today), true);
    }

    // 按维度值合计该维度各方案的流水金额，削减记正、补充记负
    private List<Map<String, Object>> sumJournals(String dimension, List<String> dimensionvalueStrs,
        Predicate<DynamicObject> counted, boolean notNegative) {
        // Journals of every scheme on this dimension are summed together.
        List<Long> schemeIds = Stream.of(BusinessDataServiceHelper.load("ccm_scheme", "id",
            new QFilter[] {new QFilter("dimension", "=", dimension)})).map(scheme -> scheme.getLong("id"))
            .collect(Collectors.toList());
        DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journal",
            "dimensionvalue,direction,amount,bizdate,duedate", new QFilter[] {
                new QFilter("scheme.id", "in", schemeIds), new QFilter("dimensionvalue", "in", dimensionvalueStrs)});
        // Gives one row per requested value, in input order; a value with no matching journal gets
        // an amount of 0.
        List<Map<String, Object>> rows = new ArrayList<>(dimensionvalueStrs.size());
        for (String dimensionvalue : dimensionvalueStrs) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject journal : journals) {
                if (dimensionvalue.equals(journal.getString("dimensionvalue")) && counted.test(journal)) {
                    BigDecimal amount = journal.getBigDecimal("amount");
                    // Example: a REDUCE of 50 and an INCREASE of 80 for one value give -30.
                    sum = REDUCE.equals(journal.getString("direction")) ? sum.add(amount) : sum.subtract(amount);
                }
            }
            Map<String, Object> row = new HashMap<>(4);
            row.put("dimensionvalue", dimensionvalue);
            row.put("amount", notNegative ? sum.max(BigDecimal.ZERO) : sum);
            rows.add(row);
        }
        return rows;
    }

    private static Date today() {
        // Midnight is taken in the system default time zone.
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    // 单据注册的id为单据的实体标识
    private static DynamicObject getEntityConfig(DynamicObject bill) {
        // The config is looked up by the bill's entity type name. For an unregistered entity, each
        // method that resolves a bill throws KDBizException.
        String entityKey = bill.getDynamicObjectType().getName();
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (entityConfig == null) {
            throw new KDBizException("None credit setting was found,entityKey=" + entityKey);
        }
        return entityConfig;
    }

    // 单据注册中取值key的单据字段，未注册时为null
    private static String getSelectorField(DynamicObject entityConfig, String key) {
        // The first selector row with a matching key wins.
        for (DynamicObject selectorRow : entityConfig.getDynamicObjectCollection("selectors")) {
            if (key.equals(selectorRow.getString("key"))) {
                return selectorRow.getString("field");
            }
        }
        return null;
    }

    // 各方案按其维度在单据上的取值找档案，没有档案的方案不控制该单据
    private static List<DynamicObject> getArchives(DynamicObject bill, DynamicObject entityConfig) {
        List<DynamicObject> archives = new ArrayList<>();
        // All schemes are loaded unfiltered; a scheme whose dimension has no selector on this
        // entity is skipped.
        for (DynamicObject scheme : BusinessDataServiceHelper.load("ccm_scheme", "id,dimension", new QFilter[0])) {
            String field = getSelectorField(entityConfig, scheme.getString("dimension"));
            if (field != null) {
                DynamicObject archive = BusinessDataServiceHelper.loadSingleFromCache("ccm_archive", "*",
                    new QFilter[] {new QFilter("scheme.id", "=", scheme.getLong("id")),
                        new QFilter("dimensionvalue", "=", bill.getString(field))});
                if (archive != null) {
                    archives.add(archive);
                }
            }
        }
        return archives;
    }

    private static String getLockKey(DynamicObject archive) {
        // The lock key has the form schemeId:dimensionvalue, for example 5:CUST-01.
        return archive.getLong("scheme.id") + ":" + archive.getString("dimensionvalue");
    }

    // 给单据的各档案加锁，有一个失败则释放已加的锁并报错
    private static List<String> lock(DynamicObject[] bills) {
        // The set drops keys shared by several bills in the call, so each key is locked once, in
        // first-seen order.
        Set<String> keys = new LinkedHashSet<>(16);
        for (DynamicObject bill : bills) {
            getArchives(bill, getEntityConfig(bill)).forEach(archive -> keys.add(getLockKey(archive)));
        }
        List<String> lockKeys = new ArrayList<>(keys.size());
        for (String key : keys) {
            // Waits up to 3000 ms for each key. On a failure, the keys already taken in this call
            // are released before the throw, so the caller holds none.
            if (!DLock.createReentrant(key).tryLock(3000L)) {
                unlock(lockKeys);
                throw new KDBizException("ccm: trylock fail: " + key);
            }
            lockKeys.add(key);
        }
        return lockKeys;
    }

    private static void unlock(List<String> lockKeys) {
        lockKeys.forEach(key -> DLock.createReentrant(key).unlock());
    }

    // 事务结束时释放锁
    private static void unlockOnEnded(List<String> lockKeys) {
        // The listener unlocks on commit and on rollback alike.
        TX.addCommitListener(rollbacked -> unlock(lockKeys));
    }

    private static CheckResult newSuccessResult(DynamicObject bill) {
        // The message stays unset here; check fills it only on a failure.
        CheckResult result = new CheckResult();
        result.setSuccess(true);
        result.setBillno(bill.getString("billno"));
        return result;
    }

    private static List<CheckResult> newSuccessResults(DynamicObject[] bills) {
        return Stream.of(bills).map(CreditService::newSuccessResult).collect(Collectors.toList());
    }
}
