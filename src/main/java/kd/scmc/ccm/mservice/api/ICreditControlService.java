/*
 * Contract for running credit check and credit update on an array of bills under an operation key,
 * each returning a list of maps.
 */
package kd.scmc.ccm.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信控服务：信用检查和信用更新。
 */
public interface ICreditControlService {
    List<Map<String, Object>> check(DynamicObject[] bills, String operateKey);

    List<Map<String, Object>> update(DynamicObject[] bills, String operateKey);
}
