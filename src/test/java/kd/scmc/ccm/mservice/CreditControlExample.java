/*
 * Prepares credit data in place of the platform: a customer scheme, an archive of 1000 for
 * CUST-01, and a sales order registration whose selector fields share the key names. It then
 * builds orders of 600 and 700 for that customer and prints the JSON of check, update and
 * queryBalanceNew from CreditControlService. The registration is saved before the service runs,
 * since bills are resolved through it.
 */
package kd.scmc.ccm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：代平台准备信控数据和两张销售订单，再调用信用检查、信用更新和余额查询。
 */
public class CreditControlExample {

    public static void main(String[] args) {
        DynamicObject scheme = saveScheme("customer");
        saveArchive(scheme, "CUST-01", "1000");
        register("sm_salorder", "amount", "customer", "duedate");
        // 30L keeps the product in long: 30 × 24 × 3600 × 1000 is 2,592,000,000 ms, which is
        // beyond int range.
        Date dueDate = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        DynamicObject[] orders = {newOrder("SO-001", "CUST-01", "600", dueDate),
            newOrder("SO-002", "CUST-01", "700", dueDate)};

        CreditControlService service = new CreditControlService();
        System.out.println("check: " + JSON.toJSONString(service.check(orders, "audit")));
        System.out.println("update: " + JSON.toJSONString(service.update(orders, "audit")));
        System.out.println("queryBalanceNew: " + JSON.toJSONString(service.queryBalanceNew(orders[0])));
    }

    static DynamicObject saveScheme(String dimension) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ccm_scheme");
        // The number uses the id the new object already has before it is saved.
        scheme.set("number", "SCHEME-" + scheme.getLong("id"));
        scheme.set("dimension", dimension);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    static DynamicObject saveArchive(DynamicObject scheme, String dimensionvalue, String quota) {
        DynamicObject archive = BusinessDataServiceHelper.newDynamicObject("ccm_archive");
        archive.set("scheme", scheme);
        archive.set("dimensionvalue", dimensionvalue);
        archive.set("quota", new BigDecimal(quota));
        // The balance starts equal to the quota, so nothing is used yet.
        archive.set("balance", new BigDecimal(quota));
        SaveServiceHelper.save(new DynamicObject[] {archive});
        return archive;
    }

    // 单据注册：每个取值key取单据的同名字段
    static void register(String entityKey, String... keys) {
        DynamicObject entityConfig = new DynamicObject(EntityMetadataCache.getDataEntityType("ccm_entityconfig"));
        // The config id is the entity key, which is how CreditService finds it from a bill's type
        // name.
        entityConfig.set("id", entityKey);
        for (String key : keys) {
            DynamicObject selectorRow = entityConfig.getDynamicObjectCollection("selectors").addNew();
            selectorRow.set("key", key);
            // The field equals the key, so each selector reads the bill field of the same name.
            selectorRow.set("field", key);
        }
        SaveServiceHelper.save(new DynamicObject[] {entityConfig});
    }

    static DynamicObject newOrder(String billno, String customer, String amount, Date dueDate) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", billno);
        order.set("customer", customer);
        order.set("amount", new BigDecimal(amount));
        order.set("duedate", dueDate);
        return order;
    }
}
