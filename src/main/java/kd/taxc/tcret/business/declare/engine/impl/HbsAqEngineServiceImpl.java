package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.business.declare.declareitem.service.impl.HbsDeclareItemListServiceImpl;

/**
 * 环境保护税（按季）申报引擎：所属季度的大气水、固废、噪声税源归入申报表
 */
public class HbsAqEngineServiceImpl extends AbstractSourceBindEngine {

    @Override
    public ApiResult runEngine(EngineModel model) {
        List<DynamicObject> sources = new ArrayList<>();
        for (String entity : HbsDeclareItemListServiceImpl.SOURCE_ENTITIES) {
            sources.addAll(bindSource(model, entity, null, "month", "month", null));
        }
        return ApiResult.success(sources);
    }
}
