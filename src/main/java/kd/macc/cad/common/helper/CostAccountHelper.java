/*
 * Collects the ids of cost accounts that belong to one accounting org, carry the given app number
 * and are enabled. The three conditions are joined with and into one filter and passed to the data
 * service.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostAccountHelper {

    /**
     * 核算组织在该应用下启用的成本账簿
     */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("appnum", "=", appNum));
        qFilter.and(new QFilter("enable", "=", true));
        List<Long> costAccountIds = new ArrayList<>(10);
        // Only the id field is requested. An org with no matching account returns an empty list
        // rather than null.
        for (DynamicObject costAccount : BusinessDataServiceHelper.load("cal_bd_costaccount", "id", qFilter.toArray())) {
            costAccountIds.add(costAccount.getLong("id"));
        }
        return costAccountIds;
    }
}
