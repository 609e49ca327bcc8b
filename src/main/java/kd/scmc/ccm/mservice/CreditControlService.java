/*
 * Acts as the entry point other modules call for credit checks, credit updates, quota changes,
 * balance and amount queries, journal rebuilds and journal rollback. Write operations open a
 * required transaction and an audit scope, then delegate to CreditService. For check and update,
 * CreditControlServiceImpl is used instead when the current org's isnewcredit app parameter is
 * TRUE. Typed results are turned into map lists through fastjson. On exceptions the transaction is
 * marked for rollback, and every finally block logs elapsed time. rollbackCreditJournal runs in
 * its own new transaction: it locks scheme/dimension keys, reverses archive sums, then deletes the
 * matching journals.
 */
package kd.scmc.ccm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.common.apm.Audit;
import kd.scmc.ccm.mservice.api.ICreditControlService;

/**
 * 信控和其他模块的交互类。
 */
public class CreditControlService implements ICreditControlService {
    /**
     * Shared static logger used by every method, including the anonymous commit listener in
     * rollbackCreditJournal.
     */
    public static final Log logger = LogFactory.getLog(CreditControlService.class);

    /**
     * 信用检查
     *
     * @param bills
     *            待检查的单据实体
     * @param operateKey
     *            小写的操作标识，如"isave"
     * @return 检查结果
     *
     */
    @Override
    public List<Map<String, Object>> check(DynamicObject[] bills, String operateKey) {
        // Taken before the transaction opens, so the cost logged in finally also covers the early
        // empty-input return and any exception path.
        long startTime = System.currentTimeMillis();
        // 增加切面，记录引用路径
        try (TXHandle tx = TX.required("ccm.check")) {
            // An empty array returns an immutable empty list without routing or auditing; the
            // finally still runs and logs billcount=0.
            if (bills.length <= 0) {
                return Collections.emptyList();
            }
            // The audit scope closes before the catch runs, so the exception handling below
            // happens outside it but still inside the transaction.
            try (Auditable apm = Audit.audit("ccm.CreditControlService.check")) {
                logger.info("ccm: bizbills length is " + bills.length);

                // 判断单据所在的路由
                Boolean isNewCheckRoute =
                    getIsNewCreditRoute();
                // Only an explicit TRUE selects the new flow; a missing parameter map, a missing
                // key or FALSE all fall through to the old CreditService flow.
                if (isNewCheckRoute != null && isNewCheckRoute == Boolean.TRUE) {
                    logger.info("exe new credit check service");
                    // 走新流程
                    ICreditControlService creditCheckService =
                        CreditControlServiceImpl.doCreate();
                    // The new flow's result is returned as is, without wrapResult, because that
                    // service already returns map lists.
                    return creditCheckService.check(bills, operateKey);

                } else {
                    logger.info("exe old credit check service");
                    // 走老流程
                    return wrapResult(new CreditService().check(bills, operateKey));
                }
            } catch (Exception ex) {
                // Rollback is marked first, so any writes made in this transaction are discarded
                // even when a failed result is returned instead of the exception.
                tx.markRollback();
                String expName = ex.getClass().getName();
                // Matched by exact class name, not instanceof, so subclasses of that exception
                // take the rethrow path.
                if ("kd.bos.dataentity.exception.ORMDesignException".equals(expName)) {
                    // 如果是单据实体字段缺失，添加提示
                    DynamicObjectType dt = bills[0].getDynamicObjectType();
                    // Only the first bill is named; for a batch of three bills, the message
                    // carries bills[0]'s billno, or its id when the entity type has no billno
                    // property.
                    String billNo = dt.getProperty("billno") != null ? bills[0].getString("billno")
                        : bills[0].getString("id");
                    // Logged at info level only, because this case is reported to the caller as a
                    // failed check rather than thrown.
                    logger.info("异常类：{}，异常信息：{}", expName, ex.getMessage());
                    // The caller receives a single failed entry in place of per-bill results.
                    return wrapResult(getBadDataFieldExp(billNo, ex.getMessage()));
                }
                // Any other exception is logged and rethrown; the finally still logs the cost and
                // clears the monitor.
                logger.error(ex);
                throw ex;
            }
        } finally {
            // Converts elapsed milliseconds to seconds with three decimals, rounded half-up; for
            // example, 12345 ms becomes 12.345 and 7 ms becomes 0.007.
            BigDecimal costtimeSeconds = BigDecimal.valueOf(System.currentTimeMillis() - startTime)
                .divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
            logger.info("creditservice check： billcount={}，costtime={} s", bills.length,
                    costtimeSeconds);
            // Cleared in finally so that per-call monitor state is reset whether the check
            // returned or threw.
            Monitor.clear();
        }
    }

    /**
     * 单据实体字段发生变化时，生成失败的检查结果。
     *
     * @return 单据编号+异常信息
     */
    private List<CheckResult> getBadDataFieldExp(String billNo, String exp) {
        // Builds the failed result used by check and update when an ORMDesignException occurs;
        // success is false and the entity-change hint is the message.
        CheckResult checkResult = new CheckResult();
        checkResult.setSuccess(false);
        // The localized template has one %s, which is filled with the raw exception message.
        String extmsg = String.format(ResManager.loadKDString(
            "单据实体字段发现变化，请修改“信用控制管理>单据注册或单据策略”相关配置，详情“%s”。",
            "CreditControlService_0", "scmc-ccm-mservice", new Object[0]), exp);
        checkResult.setMessage(extmsg);
        checkResult.setBillno(billNo);

        // The returned list is immutable and holds exactly one element.
        return Collections.singletonList(checkResult);
    }

    /**
     * 信用更新
     *
     * @param bills
     *            待检查的单据实体
     * @param operateKey
     *            小写的操作标识，如"isave"
     * @return 更新结果
     *
     */
    @Override
    public List<Map<String, Object>> update(DynamicObject[] bills, String operateKey) {
        // The public update always passes isReturnLock=false and keeps only the "checkResults"
        // list from the shared private update.
        Map<String, List> records = update(bills, operateKey, false);
        // A null or empty map yields a new mutable empty LinkedList rather than null.
        if (records != null && records.size() > 0) {
            return records.get("checkResults");
        }
        // For example, when the old service returns null, records stays empty and this branch is
        // taken.
        return new LinkedList<Map<String, Object>>();
    }

    /**
     * Returns the whole map: "checkResults" and, on the old flow only, "lockKeys".
     */
    public Map<String, List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {
        return update(bills, operateKey, true);
    }

    /**
     * Shared body for update and updateAndReturnLock; it returns a map whose keys are limited to
     * "checkResults" and "lockKeys".
     */
    private Map<String, List> update(DynamicObject[] bills, String operateKey,
                                        boolean isReturnLock) {
        long startTime = System.currentTimeMillis();
        // Filled by each branch below; the caller decides which keys to read.
        Map<String, List> records = new HashMap<String, List>(8);
        try (TXHandle tx = TX.required("ccm.update")) {
            // Unlike check, an empty array is not short-circuited here and is passed on to the
            // chosen service.
            logger.info("ccm: bizbills length is " + bills.length);
            try (Auditable apm = Audit.audit("ccm.CreditControlService.reduceQuota")) {
                // 判断单据所在的路由
                Boolean isNewUpdateRoute =
                    getIsNewCreditRoute();
                // Same route rule as check: only an explicit TRUE from getIsNewCreditRoute uses
                // the new flow.
                if (isNewUpdateRoute != null && isNewUpdateRoute == Boolean.TRUE) {
                    logger.info("exe new credit update service");
                    // 走新流程
                    ICreditControlService creditUpdateService =
                        CreditControlServiceImpl.doCreate();
                    // The new flow puts only "checkResults", so updateAndReturnLock callers get no
                    // "lockKeys" on this route.
                    records.put("checkResults", creditUpdateService.update(bills, operateKey));
                    return records;
                } else {
                    logger.info("exe old credit update service");
                    // 走老流程
                    if (isReturnLock) {
                        // Only the old flow exposes lock keys; its map is expected to carry
                        // "checkResults" and "lockKeys".
                        Map<String, List> returnResult = new CreditService().updateAndReturnLock(bills, operateKey);
                        // When the old service returns null, no keys are put, so update returns an
                        // empty list and updateAndReturnLock returns an empty map.
                        if (returnResult != null) {
                            // Only the check results are converted to maps; the lock keys are
                            // copied over without conversion.
                            records.put("checkResults", wrapResult(returnResult.get("checkResults")));
                            records.put("lockKeys", returnResult.get("lockKeys"));
                        }
                    } else {
                        // Without lock return, the plain old update result is wrapped and stored.
                        records.put("checkResults", wrapResult(new CreditService().update(bills, operateKey)));
                    }
                    return records;
                }
            } catch (Exception ex) {
                // Marked before logging and branching, so both the failed-result return and the
                // rethrow leave the transaction marked for rollback.
                tx.markRollback();
                // String.valueOf turns a null message into "null" before the stack trace is
                // appended.
                logger.error(String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                String expName = ex.getClass().getName();
                if ("kd.bos.dataentity.exception.ORMDesignException".equals(expName)) {
                    // 如果是单据实体字段缺失，添加提示
                    DynamicObjectType dt = bills[0].getDynamicObjectType();
                    // Same first-bill naming as in check: billno if the type declares it,
                    // otherwise id.
                    String billNo = dt.getProperty("billno") != null ? bills[0].getString("billno")
                        : bills[0].getString("id");
                    // Returned under "checkResults" so that both public update variants surface it
                    // like a normal result.
                    records.put("checkResults", wrapResult(getBadDataFieldExp(billNo, ex.getMessage())));
                    return records;
                } else {
                    // Other exceptions propagate to the caller after rollback is marked.
                    throw ex;
                }
            }
        } finally {
            // Same seconds conversion as in check; for example, 2500 ms is logged as 2.500.
            BigDecimal costtimeSeconds = BigDecimal.valueOf(System.currentTimeMillis() - startTime)
                    .divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
            logger.info("creditservice update： billcount={}，costtime={} s", bills.length,
                    costtimeSeconds);
            // Cleared on every exit path, matching check.
            Monitor.clear();
        }
    }

    /**
     * 削减额度
     *
     * @param bills
     *            待检查的单据实体
     * @param operateKey
     *            小写的操作标识，如"isave"
     * @return 更新结果
     *
     */
    public List<Map<String, Object>> reduceQuota(DynamicObject[] bills, String operateKey) {
        // Quota reduction delegates entirely to CreditService.reduceBalance inside a required
        // transaction; it has no route switch and no ORMDesignException special case.
        long startTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.reduceQuota")) {
            try (Auditable apm = Audit.audit("ccm.CreditControlService.reduceQuota")) {
                return wrapResult(new CreditService().reduceBalance(bills, operateKey));
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback and is rethrown unchanged.
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            // Cost here is logged in raw milliseconds, unlike the seconds used by check and
            // update.
            long stopTime = System.currentTimeMillis();
            String message = "CreditService reduceQuota: BillCount=" + bills.length + ",CostTime="
                    + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * 补充额度
     *
     * @param bills
     *            待检查的单据实体
     * @param operateKey
     *            小写的操作标识，如"isave"
     * @return 更新结果
     *
     */
    public List<Map<String, Object>> increaseQuota(DynamicObject[] bills, String operateKey) {
        // Mirror of reduceQuota that calls increaseBalance, with the same transaction, audit and
        // rethrow handling.
        long startTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.increaseQuota")) {
            try (Auditable apm = Audit.audit("ccm.CreditControlService.increaseQuota")) {
                return wrapResult(new CreditService().increaseBalance(bills, operateKey));
            } catch (Exception ex) {
                // A failed increase leaves the surrounding transaction marked for rollback before
                // the exception propagates.
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long stopTime = System.currentTimeMillis();
            String message = "CreditService increaseQuota: BillCount=" + bills.length + ",CostTime="
                    + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * 查询单据对应信控维度的余额
     *
     * @param bill
     *            待检查的单据实体
     * @return 查询结果
     *
     */
    @Deprecated
    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {
        // Read-only query with no transaction of its own; it returns the typed QueryBalanceResult
        // list, whereas queryBalanceNew returns maps.
        long startTime = System.currentTimeMillis();
        try (Auditable apm = Audit.audit("ccm.CreditControlService.queryBalance")) {
            // Exceptions are not caught here; the finally still logs the cost and clears the
            // monitor.
            return new CreditService().queryBalance(bill);
        } finally {
            long stopTime = System.currentTimeMillis();
            String message = "CreditService queryBalance: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * 根据方案查询一组指定维度值的额度信息
     *
     * @param schemeId
     *            查询方案id
     * @param dimensionvalueStrs
     *            维度值字符串集合
     * @return 额度信息
     */
    @Deprecated
    public List<QueryBalanceResult> queryBalancebyScheme(Long schemeId, Set<String> dimensionvalueStrs) {
        // Typed-result scheme query; unlike queryBalance, its finally does not call Monitor.clear.
        long startTime = System.currentTimeMillis();
        try (Auditable apm = Audit.audit("ccm.CreditControlService.queryBalancebyScheme")) {
            return new CreditService().queryBalancebyScheme(schemeId, dimensionvalueStrs);
        } finally {
            long stopTime = System.currentTimeMillis();
            String message =
                    "CreditService queryBalancebyScheme: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
        }
    }

    /**
     * Same query as queryBalance, but the results go through wrapQBResult so callers get map
     * lists.
     */
    public List<Map<String, Object>> queryBalanceNew(DynamicObject bill) {
        long startTime = System.currentTimeMillis();
        try (Auditable apm = Audit.audit("ccm.CreditControlService.queryBalance")) {
            return wrapQBResult(new CreditService().queryBalance(bill));
        } finally {
            long stopTime = System.currentTimeMillis();
            String message = "CreditService queryBalance: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * Map-returning variant of queryBalancebyScheme; like that method, it does not clear the
     * monitor.
     */
    public List<Map<String, Object>> queryBalancebySchemeNew(Long schemeId,
            Set<String> dimensionvalueStrs) {
        long startTime = System.currentTimeMillis();
        try (Auditable apm = Audit.audit("ccm.CreditControlService.queryBalancebyScheme")) {
            return wrapQBResult(new CreditService().queryBalancebyScheme(schemeId,
                    dimensionvalueStrs));
        } finally {
            long stopTime = System.currentTimeMillis();
            String message =
                    "CreditService queryBalancebyScheme: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
        }
    }

    /**
     * 根据传入的当前单据组，重建信用流水记录。
     */
    public List<Map<String, Object>> rebuildJournal(DynamicObject[] bills, String operateKey) {
        // Rebuilds journals for the given bills inside a required transaction; any failure marks
        // rollback and is rethrown.
        long startTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.rebuildJournal")) {
            try (Auditable apm = Audit.audit("ccm.CreditControlService.rebuildJournal")) {
                return wrapResult(new CreditService().rebuildJournal(bills, operateKey));
            } catch (Exception ex) {
                // Rollback is marked so that any journal writes already made in this transaction
                // are discarded with it.
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long stopTime = System.currentTimeMillis();
            String message =
                    "CreditService rebuildJournal: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * 根据传入的当前单据组及参数，重建各单据的信用流水记录。
     */
    public List<Map<String, Object>> rebuildJournals(DynamicObject[] bills, String operateKey, Map<String,Object> param) {
        // Same pattern as rebuildJournal; the param map is handed to CreditService.rebuildJournals
        // without being read or changed here.
        long startTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.rebuildJournals")) {
            try (Auditable apm = Audit.audit("ccm.CreditControlService.rebuildJournals")) {
                return wrapResult(new CreditService().rebuildJournals(bills, operateKey, param));
            } catch (Exception ex) {
                // Failure handling matches rebuildJournal: mark rollback, log, rethrow.
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long stopTime = System.currentTimeMillis();
            String message =
                "CreditService rebuildJournals: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * 查询信控维度的金额合计
     *
     * @param dimension
     *            维度标识
     * @param dimensionvalueStrs
     *            维度值字符串列表
     * @return 查询结果，json化的列表
     *
     */
    public List<Map<String, Object>> queryAmountSum(String dimension,
            List<String> dimensionvalueStrs) {
        // Runs without a transaction; the service result is converted by fastjson and cast to a
        // raw List of maps.
        long startTime = System.currentTimeMillis();
        try (Auditable apm = Audit.audit("ccm.CreditControlService.queryAmountSum")) {
            // JSON.toJSON turns the returned list into a JSON array, which is itself a List, so
            // the raw cast holds.
            return (List) JSON
                .toJSON(new CreditService().queryAmountSum(dimension, dimensionvalueStrs));
        } finally {
            long stopTime = System.currentTimeMillis();
            String message = "CreditService queryBalance: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * 返回日发生额
     *
     * @param dimension
     *            维度标识
     * @param dimensionvalueStrs
     *            维度值字符串列表
     * @return 查询结果，json化的列表
     */
    public List<Map<String, Object>> queryDaySum(String dimension, List<String> dimensionvalueStrs) {
        // Daily amount query, built the same way as queryAmountSum: audit scope, delegate,
        // fastjson conversion.
        long startTime = System.currentTimeMillis();
        try (Auditable apm = Audit.audit("ccm.CreditControlService.queryDaySum")) {

            // Each element becomes a map through the fastjson conversion before it is returned.
            return (List) JSON.toJSON(new CreditService().queryDaySum(dimension, dimensionvalueStrs));
        } finally {
            long stopTime = System.currentTimeMillis();
            String message = "CreditService queryDaySum: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }
    }

    /**
     * Overdue amount query with the same shape as queryDaySum, including Monitor.clear in finally.
     */
    public List<Map<String, Object>> queryOverdueAmt(String dimension,
            List<String> dimensionvalueStrs) {
        long startTime = System.currentTimeMillis();
        try (Auditable apm = Audit.audit("ccm.CreditControlService.queryOverdueAmt")) {
            // As in queryAmountSum, the converted JSON array is returned through a raw List cast.
            return (List) JSON
                .toJSON(new CreditService().queryOverdueAmt(dimension, dimensionvalueStrs));
        } finally {
            long stopTime = System.currentTimeMillis();
            String message =
                    "CreditService queryOverdueAmt: " + ",CostTime=" + (stopTime - startTime);
            logger.info(message);
            Monitor.clear();
        }

    }

    /**
     * 包装返回result，json化
     */
    private List<Map<String, Object>> wrapQBResult(List<QueryBalanceResult> queryBalanceResultList) {
        // fastjson converts a list of beans into a JSON array of JSON objects, which are Maps; the
        // unchecked cast depends on that.
        return (List<Map<String, Object>>) JSON.toJSON(queryBalanceResultList);
    }

    /**
     * Used by every CheckResult-returning path; a null input is passed straight to JSON.toJSON.
     */
    private List<Map<String, Object>> wrapResult(List<CheckResult> checkResultList) {
        return (List<Map<String, Object>>) JSON.toJSON(checkResultList);
    }

    /**
     * 读取当前组织的应用参数，判断是否走新的信用服务流程
     *
     * @return 参数isnewcredit的值，参数不存在时为null
     */
    private Boolean getIsNewCreditRoute() {
        // The parameter key combines two fixed identifiers with the current request's org id, so
        // different orgs can route differently.
        AppParam appParam = new AppParam("0N6JIY2ETSPF", "15",
            RequestContext.get().getOrgId(), 0L);
        Map<String, Object> pmAppParameterMap = SystemParamServiceHelper
            .loadAppParameterFromCache(appParam);
        // A missing parameter map yields null, which the callers treat the same as FALSE (old
        // flow).
        if (pmAppParameterMap == null) {
            return null;
        } else {
            // A missing isnewcredit key also yields null; the stored value is cast directly to
            // Boolean.
            return (Boolean)pmAppParameterMap.get("isnewcredit");
        }
    }

    /**
     * 得到注册单据页面中定义的取值字段集合，包括单据编号
     */
    public Set<String> getCreditEntityConfigField(String entityKey) {
        // The registration is looked up in ccm_entityconfig by entityKey, through the cache.
        DynamicObject entityConfig =
                BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (entityConfig == null) {
            // No registration for the entity is an error rather than an empty set.
            throw new KDBizException("None credit setting was found,entityKey=" + entityKey);
        }
        // A set removes duplicates; for example, selector fields customer, amount and billno give
        // three entries, with billno counted once.
        Set<String> selectors = new HashSet<String>();
        DynamicObjectCollection selectorEntry =
                entityConfig.getDynamicObjectCollection("selectors");
        // Each row of the selectors entry adds its "field" value.
        for (DynamicObject selectorRow : selectorEntry) {
            selectors.add(selectorRow.getString("field"));
        }
        // billno is always included, even when no selector row lists it.
        selectors.add("billno");
        return selectors;
    }

    /**
     * 获取全局配置中key为CheckResultHandler的扩展handler类路径
     *
     * @return 配置的类路径，未配置时为空字符串
     */
    public String getExtCheckHandlerName() {
        // 未配置则返回空字符串
        String extHandlerName = "";
        // Finds the single global config row whose key is CheckResultHandler, selecting only its
        // value field.
        QFilter filter = new QFilter("key", "=", "CheckResultHandler");
        DynamicObject standardConfig = BusinessDataServiceHelper.loadSingleFromCache("ccm_globalconfig",
                "value", filter.toArray());
        // When no row matches, the empty-string default set above is returned.
        if (!ObjectUtils.isEmpty(standardConfig)) {
            // Surrounding whitespace is trimmed off the configured class path.
            extHandlerName = standardConfig.getString("value").trim();
        }
        return extHandlerName;
    }

    /**
     * 根据流水指定的外部单据id，以及当前请求编号，清理指定的流水并回滚对应档案的余额、发生额。
     *
     * @param rollBackIds
     *            指定的业务和注册单据id
     * @param opKey
     *            操作标识
     */
    public void rollbackCreditJournal(List<Long> rollBackIds, String opKey) {
        // Together, the three filters pick only journals written in this same request trace, for
        // this op, on the given main bill ids; the delete below reuses them.
        QFilter traceFilter = new QFilter("traceid", "=", RequestContext.get().getTraceId());
        QFilter opFilter = new QFilter("op", "=", opKey);
        QFilter idFilter = new QFilter("mainbillid", "in", rollBackIds);
        // 新建事务，不使用当前事务
        try (TXHandle tx = TX.requiresNew()) {
            // Loads just the fields used for locking and reversal: scheme id, dimension value,
            // direction, archive id and amount.
            DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journal",
                "id,scheme.id,dimensionvalue,direction,archiveid,amount",
                new QFilter[] {traceFilter, opFilter, idFilter});
            logger.info("ccm: to delete journals: " + journals.length);
            // With no matching journals, the method returns before any lock is taken or any
            // archive is touched.
            if (ObjectUtils.isEmpty(journals)) {
                return;
            }
            // Journals are grouped by archive, so each archive is loaded once and its reversal is
            // summed over all of its journals.
            Map<Long, List<DynamicObject>> journalGroupbyArchive = Stream.of(journals)
                .collect(Collectors.groupingBy(j -> j.getLong("archiveid")));
            Set<Long> archiveIds = journalGroupbyArchive.keySet();
            logger.info("ccm: updateableArchiveIds: " + archiveIds);

            // Everything from locking to the delete runs under this try, so any failure marks the
            // new transaction for rollback.
            try {
                // 先加锁
                Set<String> lockkeys = new HashSet<>(16);
                Set<String> lockSuccessKeys = new HashSet<>(16);
                Set<String> lockFailKeys = new HashSet<>(16);
                for (List<DynamicObject> journalGrp : journalGroupbyArchive.values()) {
                    if (journalGrp != null) {
                        for (DynamicObject journal : journalGrp) {
                            // Lock key is "schemeId:dimensionValue"; for example, scheme 1001 with
                            // value "C01" gives "1001:C01", and duplicate keys collapse in the
                            // set.
                            String lockKey = journal.getLong("scheme.id") + ":"
                                + journal.getString("dimensionvalue");
                            lockkeys.add(lockKey);
                        }
                    }
                }
                // Sized to the number of distinct keys; each created lock object is kept for
                // release later.
                List<DLock> dLocks = new ArrayList<>(lockkeys.size());
                for (String key : lockkeys) {
                    // Each key gets a reentrant distributed lock, tried with a wait of up to 3000
                    // ms.
                    DLock dLock = DLock.createReentrant(key);
                    boolean isSuccessLock = dLock.tryLock(3000L);
                    if (!isSuccessLock) {
                        lockFailKeys.add(key);
                    } else {
                        lockSuccessKeys.add(key);
                    }
                    // Added whether or not the lock was acquired, so the listener below visits
                    // every created lock.
                    dLocks.add(dLock);
                }
                // 向事务管理器注册监听器，事务结束时释放锁
                if (dLocks != null && dLocks.size() > 0) {
                    // Release is deferred until the transaction ends, so the locks also cover the
                    // archive save and the journal delete.
                    TX.addCommitListener(new CommitListener() {
                        // Runs on both commit and rollback of this transaction, as signalled by
                        // the rollbacked flag.
                        public void onEnded(boolean rollbacked) {
                            for (DLock reentrantLock : dLocks) {
                                reentrantLock.unlock();
                            }
                            logger.info("执行信用流水和档案回滚，事务已提交，释放锁完成");
                        }
                    });
                }
                logger.info("ccm: rollbacktrylock fail: " + lockFailKeys);
                logger.info("ccm: rollbacktrylock success: " + lockSuccessKeys);
                logger.info("ccm: rollbacktrylock success,locktime: " + new Date());
                // If any key could not be locked, the method throws; the catch marks rollback, so
                // no archive or journal is changed.
                if (!lockFailKeys.isEmpty()) {
                    throw new KDBizException("ccm: rollbacktrylock fail: " + lockFailKeys);
                }
                // 更新档案中的余额、发生额
                DynamicObject[] archives = BusinessDataServiceHelper.load(
                    archiveIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("ccm_archive"));
                // Archives are loaded by the grouped ids; each archive's journals are summed
                // separately by direction.
                for (DynamicObject archive : archives) {
                    if (archive != null) {
                        BigDecimal reduceSum = BigDecimal.ZERO;
                        BigDecimal increaseSum = BigDecimal.ZERO;
                        List<DynamicObject> journalGroup =
                            journalGroupbyArchive.get(archive.getLong("id"));
                        // Any direction other than "REDUCE" is counted as an increase.
                        for (DynamicObject journal : journalGroup) {
                            BigDecimal amount = journal.getBigDecimal("amount");
                            if ("REDUCE".equals(journal.getString("direction"))) {
                                reduceSum = reduceSum.add(amount);
                            } else {
                                increaseSum = increaseSum.add(amount);
                            }
                        }

                        BigDecimal oldReduceSum = archive.getBigDecimal("reducesum");
                        BigDecimal oldIncreaseSum = archive.getBigDecimal("increasesum");
                        BigDecimal oldBalance = archive.getBigDecimal("balance");
                        // Reverses the journals; for example, reducesum 500, increasesum 200,
                        // balance 1300, with journals REDUCE 100 and INCREASE 30, gives 400, 170
                        // and 1300-30+100=1370.
                        archive.set("reducesum", oldReduceSum.subtract(reduceSum));
                        archive.set("increasesum", oldIncreaseSum.subtract(increaseSum));
                        archive.set("balance",
                                oldBalance.subtract(increaseSum).add(reduceSum));
                    }
                }
                // Archives are saved first, then the journals are deleted using the same three
                // filters, so the removed rows match those loaded above.
                SaveServiceHelper.update(archives);
                DeleteServiceHelper.delete("ccm_journal", new QFilter[] {traceFilter, opFilter,
                    idFilter});

            } catch (Exception ex) {
                // Rollback is marked before the exception is logged and rethrown.
                tx.markRollback();
                logger.error(String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                throw ex;
            } finally {
                // commit is called in finally on both normal and failing exits, ending the new
                // transaction that owns the registered lock-release listener.
                tx.commit();
            }
        }

    }

}
