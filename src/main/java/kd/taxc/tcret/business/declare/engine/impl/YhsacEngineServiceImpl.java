/*
 * Binds stamp-duty sources from tcret_yhs_tax_source_info, using taxoffice as the office field and
 * keeping only rows whose taxlimit is count. YhsaqEngineServiceImpl binds the other rows.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 印花税（按次）申报引擎
 */
public class YhsacEngineServiceImpl extends AbstractSourceBindEngine {

    @Override
    public ApiResult runEngine(EngineModel model) {
        return ApiResult.success(bindSource(model, "tcret_yhs_tax_source_info", "taxoffice", "skssqq", "skssqz",
                new QFilter("taxlimit", "=", "count")));
    }
}
