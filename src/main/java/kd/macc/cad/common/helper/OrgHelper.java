/*
 * Answers three org questions by querying the data service: whether an org has several factories,
 * which accounting orgs appear in permission records for an entity and app, and which cost centers
 * an org links to given production orgs. Each method builds one QFilter by and-ing conditions and
 * collects a single field from the loaded records.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    /**
     * 核算组织是否开启多工厂
     */
    public static Boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,enablemultifactory",
                new QFilter[]{new QFilter("id", "=", orgId)});
        // A missing org counts as not multi-factory, so the Boolean result is never null.
        return org != null && org.getBoolean("enablemultifactory");
    }

    /**
     * 当前账户在该应用、该实体上有权限的核算组织
     */
    public static List<Long> getHasPermAccountOrgIds(String entityNumber, String appNum) {
        QFilter qFilter = new QFilter("entity", "=", entityNumber);
        qFilter.and(new QFilter("appnum", "=", appNum));
        List<Long> permOrgIds = new ArrayList<>(10);
        // The permission record holds a reference, so the id is read through it with the dotted
        // name.
        for (DynamicObject perm : BusinessDataServiceHelper.load("perm_orgperm", "org", qFilter.toArray())) {
            permOrgIds.add(perm.getLong("org.id"));
        }
        // The second query keeps only permitted ids whose org is flagged as accounting. For
        // example, a permitted production org that is not an accounting org is dropped here.
        QFilter orgFilter = new QFilter("id", "in", permOrgIds);
        orgFilter.and(new QFilter("fisaccounting", "=", true));
        List<Long> orgIds = new ArrayList<>(10);
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", orgFilter.toArray())) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 核算组织下与生产组织有对应关系的成本中心
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appNum) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        // manuOrgIds is matched with in, so a center linked to any of the listed production orgs
        // qualifies.
        qFilter.and(new QFilter("manuorg", "in", manuOrgIds));
        qFilter.and(new QFilter("appnum", "=", appNum));
        // A set is used because several relations can name the same cost center, and it should
        // appear once.
        Set<Long> centerIds = new HashSet<>(10);
        for (DynamicObject relation : BusinessDataServiceHelper.load("cad_manuorgcostcenter", "costcenter", qFilter.toArray())) {
            centerIds.add(relation.getLong("costcenter.id"));
        }
        return centerIds;
    }
}
