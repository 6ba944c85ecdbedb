/*
 * Template for fetch services: subclasses name an entity, give a select list and may add a type
 * filter, and query runs these against one declaration's rows. The query filters by sbbid from the
 * extend params and adds the type filter when it is present. It then runs GROUP_SELECT_SQL over
 * the data set to sum jsyj, ynse and jmse per xh, taxtype, sm, period and rate, and converts the
 * groups into maps keyed under tcret_ccxws_zb_hb.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

/**
 * 按申报表（sbbid）取税源数据，按税目、所属期、税率合计后带出主表与附表一
 */
public abstract class AbstractSourceFetchDataService implements IZbFetchDataService {

    /**
     * 合计查询主表结果
     */
    private static final String GROUP_SELECT_SQL = "select xh,taxtype,sm,startdate,enddate,sl,sum(jsyj) as jsyj,sum(ynse) as ynse,sum(jmse) as jmse  group by xh,taxtype,sm,startdate,enddate,sl";

    /**
     * 查询的实体
     */
    protected abstract String getEntityName();

    /**
     * 查询字段，须带出 xh,taxtype,sm,startdate,enddate,sl,jsyj,ynse,jmse
     */
    protected abstract String getSelectFields();

    /**
     * 税源类型条件，默认无
     */
    protected QFilter getTypeFilter() {
        // A null result means only the sbbid filter is used.
        return null;
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<QFilter> filters = new ArrayList<>();
        // The sbbid comes from the caller's extend params, not from the engine model.
        filters.add(new QFilter("sbbid", "=", bussinessParamsVo.getExtendParams().get("sbbid")));
        // Called twice; a null result adds nothing.
        if (getTypeFilter() != null) {
            filters.add(getTypeFilter());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), getEntityName(), getSelectFields(),
                filters.toArray(new QFilter[0]), "skssqq asc");
        // Example: two rows that share xh, sm, startdate, enddate and sl, with ynse 10.00 and
        // 5.50, become one row with ynse 15.50.
        return DataSetUtils.dataSet2ListMap(dataSet.executeSql(GROUP_SELECT_SQL), "tcret_ccxws_zb_hb", FIELDS, SCALE_2_AMOUNT_FIELDS);
    }
}
