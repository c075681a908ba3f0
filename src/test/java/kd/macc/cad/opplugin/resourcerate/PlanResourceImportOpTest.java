/*
 * Runs the resource-rate import plug-in end to end. The store is filled once from
 * example/data.json. Each test builds rows from space-separated specs and passes them through
 * ImportExample.importRows. It then checks the logger's messages, the failed count and which row
 * indexes remain in the list.
 */
package kd.macc.cad.opplugin.resourcerate;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportExample;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The plug-in as the example joins it, on example/data.json.
 */
public class PlanResourceImportOpTest {

    /**
     * Column order of every spec: the i-th word of a spec fills FIELDS[i].
     */
    private static final String[] FIELDS = {"org", "costaccount", "manuorg", "costcenter", "planscheme", "period"};

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty rows list.
     */
    private final List<ImportBillData> rows = new ArrayList<>();
    private ImportLogger logger;

    /**
     * Runs once for the class, so every test reads the same store; fill clears it before loading.
     */
    @BeforeClass
    public static void fillStore() throws Exception {
        BusinessDataServiceHelper.fill(Path.of("example/data.json"));
    }

    /** Each row: org, cost account, production org, cost center, plan scheme, period; "-" leaves a field out, "?" gives it no number. */
    private void importRows(String... specs) {
        for (String spec : specs) {
            // A spec needs six words; fewer throws an ArrayIndexOutOfBoundsException at values[i].
            String[] values = spec.split(" ");
            JSONObject data = new JSONObject();
            for (int i = 0; i < FIELDS.length; i++) {
                if (!"-".equals(values[i])) {
                    JSONObject field = new JSONObject();
                    field.put("importprop", "number");
                    // "?" keeps the field with importprop but no number; the malformed-row test
                    // shows the plug-in logging one parse message for it.
                    if (!"?".equals(values[i])) {
                        field.put("number", values[i]);
                    }
                    data.put(FIELDS[i], field);
                }
            }
            // Indexes count from 1 in the order rows are added, matching readRows.
            rows.add(new ImportBillData(data, rows.size() + 1));
        }
        // The plug-in removes failed rows from this list, so rows afterwards holds only the kept
        // ones.
        logger = ImportExample.importRows(rows);
    }

    private void assertResult(Map<Integer, List<String>> messages, int failed, Integer... keptIndexes) {
        // Map equality ignores the logger's TreeMap order, but each row's message list must match
        // in order.
        assertEquals(messages, logger.getMessages());
        assertEquals(failed, logger.getFailed());
        // keptIndexes are the startIndex values still in rows, in order; passing none means every
        // row was removed.
        assertEquals(List.of(keptIndexes), rows.stream().map(ImportBillData::getStartIndex).toList());
    }

    private void assertPeriod(int row, long periodId, String bizdate) {
        JSONObject data = rows.get(row).getData();
        // On success the period reference is switched from number to id and bizdate is set.
        // bizdate is formatted in the default time zone.
        assertEquals("id", data.getJSONObject("period").getString("importprop"));
        assertEquals(periodId, data.getJSONObject("period").getLongValue("id"));
        assertEquals(bizdate, new SimpleDateFormat("yyyy-MM-dd").format(data.getDate("bizdate")));
    }

    @Test
    public void validRowIsKeptWithPeriodIdAndEndDate() {
        importRows("ORG1 CA1 - CC1 PS1 2026-01");
        assertResult(Map.of(), 0, 1);
        assertPeriod(0, 101, "2026-01-31");
    }

    @Test
    public void periodIsTakenFromTheCostAccountsPeriodType() {
        // The same period number 2026-01 resolves to id 201 ending on the 25th here, instead of
        // 101 ending on the 31st, because the cost account decides the period type.
        importRows("ORG2 CA2 MO1 CC2 PS2 2026-01");
        assertResult(Map.of(), 0, 1);
        assertPeriod(0, 201, "2026-01-25");
    }

    @Test
    public void unknownBaseDataIsDropped() {
        // Each row has exactly one unknown number, so all five fail with one message each and none
        // are kept.
        importRows("ORG9 CA1 - CC1 PS1 2026-01", "ORG1 CA9 - CC1 PS1 2026-01", "ORG2 CA2 MO9 CC2 PS2 2026-01",
                "ORG1 CA1 - CC9 PS1 2026-01", "ORG1 CA1 - CC1 PS9 2026-01");
        assertResult(Map.of(1, List.of("核算组织编码:【ORG9】未找到对应数据"), 2, List.of("成本账簿编码:【CA9】未找到对应数据"),
                3, List.of("生产组织编码:【MO9】未找到对应数据"), 4, List.of("成本中心编码:【CC9】未找到对应数据"),
                5, List.of("计划方案编码:【PS9】未找到对应数据")), 5);
    }

    @Test
    public void productionOrgIsNeededOnlyForSeveralFactories() {
        // Row 1 omits the production org under ORG2. Row 2 gives one under ORG1, whose
        // multi-factory flag is not set.
        importRows("ORG2 CA2 - CC2 PS2 2026-01", "ORG1 CA1 MO1 CC1 PS1 2026-01");
        assertResult(Map.of(1, List.of("生产组织编码未填入"), 2, List.of("核算组织【Org One】未开启多工厂，请勿填写生产组织")), 2);
    }

    @Test
    public void orgWithoutRightForThisEntityOrNotAccountingIsDropped() {
        // MO1 names an org outside the accounting orgs, and it is logged the same way as an org
        // without permission.
        importRows("ORG3 CA3 - CC1 PS1 2026-01", "MO1 CA1 - CC1 PS1 2026-01");
        assertResult(Map.of(1, List.of("当前账户没有核算组织【Org Three】权限"), 2, List.of("当前账户没有核算组织【Factory One】权限")), 2);
    }

    @Test
    public void missingPeriodOrPeriodOfAnotherTypeIsDropped() {
        importRows("ORG1 CA1 - CC1 PS1 -", "ORG1 CA1 - CC1 PS1 2026-W01");
        assertResult(Map.of(1, List.of("核算期间编码未填入"), 2, List.of("核算期间编码【2026-W01】未找到对应数据")), 2);
    }

    @Test
    public void costAccountAndCostCenterOfAnotherOrgBothLog() {
        importRows("ORG1 CA2 - CC2 PS2 2026-01");
        // Both mismatches land in one row's list, so checking continues after the first failure
        // while failed still counts the row once.
        assertResult(Map.of(1, List.of("核算组织编码:【ORG1】与成本账簿编码:【CA2】不存在关联关系",
                "成本中心编码【CC2】与核算组织编码【ORG1】不存在关联关系")), 1);
    }

    @Test
    public void disabledCostAccountOfTheOrgIsNotOneOfItsOwn() {
        importRows("ORG1 CA4 - CC1 PS1 2026-01");
        assertResult(Map.of(1, List.of("核算组织编码:【ORG1】与成本账簿编码:【CA4】不存在关联关系",
                "计划方案编码【PS1】与成本账簿编码【CA4】不匹配")), 1);
    }

    @Test
    public void costCenterNotLinkedToProductionOrgIsDropped() {
        importRows("ORG2 CA2 MO1 CC3 PS2 2026-01");
        // CC3 belongs to the org but has no relation to MO1.
        assertResult(Map.of(1, List.of("成本中心【Center Three】和生产组织【Factory One】不存在对应关系")), 1);
    }

    @Test
    public void planSchemeOfAnotherCostAccountOrDisabledIsDropped() {
        // PS2 belongs to CA2, while PS3 fails only because it is disabled.
        importRows("ORG1 CA1 - CC1 PS2 2026-01", "ORG1 CA1 - CC1 PS3 2026-01");
        assertResult(Map.of(1, List.of("计划方案编码【PS2】与成本账簿编码【CA1】不匹配"), 2, List.of("计划方案编码【PS3】已禁用")), 2);
    }

    @Test
    public void malformedRowIsDroppedAndLaterRowsImport() {
        // The malformed row does not stop the batch. Row 2 is the only survivor, at list position
        // 0, and 2026-02 gives id 102 ending 2026-02-28.
        importRows("ORG1 CA1 - ? PS1 2026-01", "ORG1 CA1 - CC1 PS1 2026-02");
        assertResult(Map.of(1, List.of("引入失败。数据解析异常。")), 1, 2);
        assertPeriod(0, 102, "2026-02-28");
    }
}
