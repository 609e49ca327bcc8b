/*
 * Serves credit check and update by passing the bills and operation key to a new CreditService on
 * each call. The service's result is converted with fastjson's JSON.toJSON and cast to a list of
 * maps. The static doCreate factory also returns a new instance on each call.
 */
package kd.scmc.ccm.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.mservice.api.ICreditControlService;

/**
 * 新的信用服务流程，组织的应用参数isnewcredit为true时使用。
 */
public class CreditControlServiceImpl implements ICreditControlService {

    public static ICreditControlService doCreate() {
        return new CreditControlServiceImpl();
    }

    @Override
    public List<Map<String, Object>> check(DynamicObject[] bills, String operateKey) {
        // JSON.toJSON turns the returned beans into JSON maps keyed by property name, so callers
        // get plain maps rather than result objects.
        return (List<Map<String, Object>>) JSON.toJSON(new CreditService().check(bills, operateKey));
    }

    @Override
    public List<Map<String, Object>> update(DynamicObject[] bills, String operateKey) {
        return (List<Map<String, Object>>) JSON.toJSON(new CreditService().update(bills, operateKey));
    }
}
