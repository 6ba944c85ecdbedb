/*
 * Binds land-appreciation-tax sources by calling bindSource on tcret_tdzzssy_list, keeping only
 * rows whose type equals the TDZZS template type. The settlement and pre-levy engines differ only
 * in that enum constant.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（尾盘）申报引擎
 */
public class TdzzsEngineServiceImpl extends AbstractSourceBindEngine {

    @Override
    public ApiResult runEngine(EngineModel model) {
        return ApiResult.success(bindSource(model, "tcret_tdzzssy_list", "taxauthority", "skssqq", "skssqz",
                new QFilter("type", "=", TdzzsSourceEnum.TDZZS.getTemplateType())));
    }
}
