/*
 * Declares the single entry point that each engine implements to compute and save declaration data
 * from a model.
 */
package kd.taxc.tcret.business.declare.engine;

import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 申报引擎：按引擎模型计算并保存申报数据，ApiResult的data为保存的数据
 */
public interface EngineService {

    ApiResult runEngine(EngineModel model);
}
