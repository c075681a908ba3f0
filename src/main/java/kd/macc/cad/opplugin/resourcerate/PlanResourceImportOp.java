/*
 * Checks and prepares imported plan-resource rows before they are saved. beforeSave walks the
 * batch and runs validateData on each row; a failing row is dropped and counted as failed, while a
 * passing row has its accounting period resolved to an id and its business date set to that
 * period's end. validateData runs a fixed chain of checks, each reloading the referenced org, cost
 * account, cost center, plan scheme or period by number from the cache. Every problem is logged
 * against the row's start index, and some checks end validation at once while others only mark the
 * row failed.
 */
package kd.macc.cad.opplugin.resourcerate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 方案资源引入
 *
 */
public class PlanResourceImportOp extends BatchImportPlugin {

    /**
     * Records the stack trace when validateData catches an exception; row-level messages go to the
     * ImportLogger instead.
     */
    private Log log = LogFactory.getLog(PlanResourceImportOp.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The base handling runs first, so the rows checked below are the ones it leaves in the
        // list.
        super.beforeSave(billdatas, logger);
        // An explicit iterator is used because rejected rows are removed while traversing, which a
        // for-each loop over the list would not allow.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            if (!validateData(billData, logger)) {
                //数据验证不通过则移出需要引入的数据,方便数据正常的引入
                iterator.remove();
                //记录失败数
                logger.setFailed(logger.getFailed() + 1);
                // Rejected rows skip the period lookup below, so that lookup only ever runs on
                // rows whose org, cost account and period passed validation.
                continue;
            }

            JSONObject data = billData.getData();

            //核算组织
            JSONObject org = (JSONObject) data.get("org");

            //成本账簿
            JSONObject costaccount = (JSONObject) data.get("costaccount");

            //核算期间
            JSONObject period = (JSONObject) data.get("period");
            // Map.replace with three arguments swaps the "importprop" value from "number" to "id"
            // only when it is currently "number", so the period reference is marked as carried by
            // the id put a few lines later.
            period.replace("importprop", "number", "id");

            // Uses the same period-type and number filter that checkPeriod already passed for this
            // row, so the lookup finds the period that check found.
            Long periodId = this.getPeriodId(org, costaccount, period);
            period.put("id", periodId);

            // The helper returns the period's start and end; index 1 is the end, so a row for a
            // period running from the 1st to the 31st gets the 31st as bizdate.
            Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
            //业务日期取期间结束时间
            data.put("bizdate", date[1]);
        }
    }

    /**
     * Returns true only if every check passes. The order matters: checkUnExistInDB runs first and
     * confirms that org, cost account, cost center and plan scheme exist, so the later checks can
     * read fields from the loaded records without a null test of their own.
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger) {
        boolean checkFlag = true;
        // The row's start index is passed to every check so each logged message points at the
        // spreadsheet row it concerns.
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        try {
            // Existence, permission and period failures return at once, because the remaining
            // checks depend on those records.
            if (!this.checkUnExistInDB(index, rowData, logger)) {
                return false;
            }
            if(!this.checkOrg(index, rowData, logger)){
                return false;
            }
            if (!this.checkPeriod(index, rowData, logger)) {
                return false;
            }
            // Cost-account and cost-center mismatches only clear the flag, so the later checks
            // still run and every such problem for the row is logged in one pass.
            if (!this.checkOrgCostAccount(index, rowData, logger)) {
                checkFlag = false;
            }
            if (!this.checkOrgCostCenter(index, rowData, logger)) {
                checkFlag = false;
            }
            // A failed cost center to production org relation ends validation, so
            // checkCostAccountScheme is not run for that row.
            if (!this.checkManuOrgCostCenter(index, rowData, logger)) {
                return false;
            }
            if (!this.checkCostAccountScheme(index, rowData, logger)) {
                checkFlag = false;
            }
        } catch (Exception e) {
            logger.log(index, ResManager.loadKDString("引入失败。数据解析异常。", "PlanResourceImportOp_0", "macc-cad-opplugin"));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * 校验表中不存在的数据
     */
    private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {
        //核算组织
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        // The first missing record ends the check, so at most one "not found" message is logged
        // per row.
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,number,name,fisaccounting",
                new QFilter[]{new QFilter("number", "=", orgNumber)});

        if (org == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织编码:【%s】未找到对应数据", "PlanResourceImportOp_13", "macc-cad-opplugin"), orgNumber));
            return false;
        }
        //成本账簿
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "id,calpolicy.currency",
                new QFilter[]{new QFilter("number", "=", costAccountNumber)});

        if (costAccount == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本账簿编码:【%s】未找到对应数据", "PlanResourceImportOp_14", "macc-cad-opplugin"), costAccountNumber));
            return false;
        }
        //生产组织
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (orgEnableMultiFactory) {
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanResourceImportOp_4", "macc-cad-opplugin"));
                return false;
            } else {
                Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
                String manuOrgNumber = manuOrgMap.get("number").toString();
                DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                        "id,number,name",
                        new QFilter[]{new QFilter("number", "=", manuOrgNumber)});

                if (manuOrg == null) {
                    logger.log(index, String.format(ResManager.loadKDString("生产组织编码:【%s】未找到对应数据", "PlanResourceImportOp_15", "macc-cad-opplugin"), manuOrgNumber));
                    return false;
                }
            }
        } else {
            if (rowData.get("manuorg") != null) {
                String tip = String.format(ResManager.loadKDString("核算组织【%s】未开启多工厂，请勿填写生产组织", "PlanResourceImportOp_5", "macc-cad-opplugin"), org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }


        //成本中心
        Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        // The cost center and plan scheme are checked only after the production-org rule, so a row
        // with a bad production org logs that message, not a missing cost center.
        String costCenterNumber = costCenterMap.get("number").toString();
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
                "id,number,name",
                new QFilter[]{new QFilter("number", "=", costCenterNumber)});

        if (costCenter == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心编码:【%s】未找到对应数据", "PlanResourceImportOp_16", "macc-cad-opplugin"), costCenterNumber));
            return false;
        }
        //计划方案
        Map<String, Object> planSchemeMap = (Map<String, Object>) rowData.get("planscheme");
        String planSchemeNumber = planSchemeMap.get("number").toString();
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme",
                "id,number,name",
                new QFilter[]{new QFilter("number", "=", planSchemeNumber)});

        if (planScheme == null) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案编码:【%s】未找到对应数据", "PlanResourceImportOp_17", "macc-cad-opplugin"), planSchemeNumber));
            return false;
        }
        return true;
    }

    /**
     * 核算组织校验
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger){
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        // The org is known to exist here because checkUnExistInDB ran before this method.
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,number,name,fisaccounting",
                new QFilter[]{new QFilter("number", "=", orgNumber)});
        Long orgId = org.getLong("id");
        // Fetches the ids of accounting orgs the current user has permission for on the
        // cad_planresource entity.
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_planresource", "sca");
        // An empty permission list and a list without this org produce the same message naming the
        // org.
        if(CadEmptyUtils.isEmpty(acctOrgs)){
            logger.log(index,String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanResourceImportOp_7", "macc-cad-opplugin"), org.getString("name")));
            return false;
        }
        if(!acctOrgs.contains(orgId)){
            logger.log(index,String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanResourceImportOp_7", "macc-cad-opplugin"), org.getString("name")));
            return false;
        }

        return true;
    }

    /**
     * 成本中心和生产组织校验
     */
    private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        // The org's multi-factory setting is read again here, independent of the earlier check, to
        // decide whether the relation test applies.
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,number,name",
                new QFilter[]{new QFilter("number", "=", orgNumber)});
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));

        // The relation is tested only when a production org is filled in and multi-factory is on;
        // in every other case the method passes.
        if (rowData.get("manuorg") != null && orgEnableMultiFactory) {
            Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    "id,number,name",
                    new QFilter[]{new QFilter("number", "=", manuOrgNumber)});
            //成本中心
            Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
            String costCenterNumber = costCenterMap.get("number").toString();
            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
                    "id,number,name",
                    new QFilter[]{new QFilter("number", "=", costCenterNumber)});

            // Only the one production org from the row is put in the list, so the helper returns
            // the cost center ids linked to that org under this accounting org.
            if (manuOrg != null) {
                List<Long> manuOrgList = new ArrayList<>(10);
                manuOrgList.add(manuOrg.getLong("id"));
                Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList, "sca");
                if (CadEmptyUtils.isEmpty(centerIds)) {
                    String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系", "PlanResourceImportOp_6", "macc-cad-opplugin"), costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
                // For example, if production org id 5 maps to cost centers {11, 12} and the row
                // names cost center 13, the row is rejected; an empty set is rejected with the
                // same message.
                if (!centerIds.contains(costCenter.getLong("id"))) {
                    String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系", "PlanResourceImportOp_6", "macc-cad-opplugin"), costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 生产组织校验
     */
    private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,number,name",
                new QFilter[]{new QFilter("number", "=", orgNumber)});
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (orgEnableMultiFactory) {
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanResourceImportOp_4", "macc-cad-opplugin"));
                return false;
            }
        } else {
            if (rowData.get("manuorg") != null) {
                String tip = String.format(ResManager.loadKDString("核算组织【%s】未开启多工厂，请勿填写生产组织", "PlanResourceImportOp_5", "macc-cad-opplugin"), org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }
        return true;
    }

    /**
     * 核算组织使用的成本账簿编码校验
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,number,name",
                new QFilter[]{new QFilter("number", "=", orgNumber)});

        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "id,calpolicy.currency",
                new QFilter[]{new QFilter("number", "=", costAccountNumber)});
        // The cost account loaded here exists, because checkUnExistInDB confirmed it before this
        // method runs.
        Long costAccountId = costAccount.getLong("id");

        // Collects the cost account ids the accounting org uses; the row's cost account must be
        // one of them.
        List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca");

        // No cost accounts for the org and a cost account outside the org's list are reported with
        // different messages.
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织编码:【%s】未找到成本账簿", "PlanResourceImportOp_8", "macc-cad-opplugin"), org.getString("number")));
            return false;
        }
        if (!costAccountIds.contains(costAccountId)) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织编码:【%1$s】与成本账簿编码:【%2$s】不存在关联关系", "PlanResourceImportOp_9", "macc-cad-opplugin"), org.getString("number"), costAccountNumber));
            return false;
        }

        return true;
    }

    /**
     * 成本中心核算组织
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", "=", orgNumber)});

        Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        // Loaded without a field list so the accountorg reference needed below is present on the
        // record.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
                new QFilter[]{new QFilter("number", "=", costCenterNumber)});
        // A cost center with no accounting org is treated as unrelated to any org.
        DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
        if (accountOrg == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanResourceImportOp_10", "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
            return false;
        }

        // The cost center's accounting org must be the row's accounting org; for example, a cost
        // center owned by org id 100 fails for a row whose org has id 200.
        if (org != null && accountOrg.getLong("id") != org.getLong("id")) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanResourceImportOp_10", "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
            return false;
        }

        return true;
    }

    /**
     * 计划方案与成本账簿及启用状态校验
     */
    private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();

        Map<String, Object> schemeMap = (Map<String, Object>) rowData.get("planscheme");
        String schemeNumber = schemeMap.get("number").toString();

        // Loads the scheme with its cost account and enable flag; the scheme exists because
        // checkUnExistInDB confirmed it.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme",
                "id,number,name,costaccount,enable",
                new QFilter[]{new QFilter("number", "=", schemeNumber)});

        // The comparison is by cost account number, not id, against the scheme's configured cost
        // account.
        if (!costAccountNumber.equals(scheme.getString("costaccount.number"))) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案编码【%1$s】与成本账簿编码【%2$s】不匹配", "PlanResourceImportOp_12", "macc-cad-opplugin"), schemeNumber, costAccountNumber));
            return false;
        }
        // A scheme whose cost account matches is still rejected when it is disabled.
        if (!scheme.getBoolean("enable")) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案编码【%1$s】已禁用", "PlanResourceImportOp_21", "macc-cad-opplugin"), schemeNumber));
            return false;
        }

        return true;
    }

    /**
     * 核算期间校验
     */
    private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
        // A blank period is rejected before any lookup, since the number is needed to find it.
        if (rowData.get("period") == null) {
            logger.log(index, ResManager.loadKDString("核算期间编码未填入", "PlanResourceImportOp_1", "macc-cad-opplugin"));
            return false;
        }
        Map<String, Object> periodMap = (Map<String, Object>) rowData.get("period");
        String periodNumber = periodMap.get("number").toString();
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();

        // Period numbers are resolved through the cost account's calculation policy, whose period
        // type scopes the period search.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "id,calpolicy",
                new QFilter[]{new QFilter("number", "=", costAccountNumber)});

        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy",
                "id,periodtype",
                new QFilter[]{new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});

        // The same period number under a different period type is a different period, so it is
        // filtered by both type and number.
        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number", "=", periodMap.get("number")));
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                "id",
                qFilter.toArray());

        if (period == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算期间编码【%s】未找到对应数据", "PlanResourceImportOp_2", "macc-cad-opplugin"), periodNumber));
            return false;
        }
        return true;
    }

    /**
     * Returns null when any input or intermediate record is missing; otherwise it repeats the
     * lookup path of checkPeriod (cost account, then calculation policy, then period type and
     * number) and returns the period's id.
     */
    private Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period) {
        if (org == null) {
            return null;
        }

        if (costaccount == null) {
            return null;
        }

        if (period == null) {
            return null;
        }

        // Matches the cost account by its number from the imported row.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "id,calpolicy",
                new QFilter[]{new QFilter("number", "=", costaccount.get("number"))});

        if (costAccount == null) {
            return null;
        }

        // The calculation policy supplies the period type used to find the period.
        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy",
                "id,periodtype",
                new QFilter[]{new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});

        if (calpolicy == null) {
            return null;
        }

        // If the policy's period type has two periods with the same number, the first one found is
        // taken.
        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number", "=", period.get("number")));
        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                "id",
                qFilter.toArray());
        // A period number with no match under the policy's period type yields null rather than an
        // exception.
        if (result == null) {
            return null;
        }
        return result.getLong("id");
    }

}
