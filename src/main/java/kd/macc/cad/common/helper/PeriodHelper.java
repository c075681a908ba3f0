/*
 * Reads a period's begin and end dates from the data service and returns them as a two-element
 * array, begin first.
 */
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {

    /**
     * 期间的开始和结束时间
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                "id,begindate,enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        // A period id with no record leaves period null, and this line then throws a
        // NullPointerException.
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }
}
