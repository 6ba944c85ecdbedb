/*
 * Binds deed-tax sources by calling bindSource on tdm_qishui_dj with the fields taxauthority,
 * skssqq and skssqz and no extra filter.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 契税申报引擎
 */
public class QsEngineServiceImpl extends AbstractSourceBindEngine {

    @Override
    public ApiResult runEngine(EngineModel model) {
        return ApiResult.success(bindSource(model, "tdm_qishui_dj", "taxauthority", "skssqq", "skssqz", null));
    }
}
