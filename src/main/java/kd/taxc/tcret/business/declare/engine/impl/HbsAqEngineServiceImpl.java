/*
 * Rebuilds the links between one declaration, identified by sbbid, and the environmental tax
 * sources of the model's organisation and period. For each entity in SOURCE_ENTITIES, it deletes
 * that declaration's existing links for the entity and adds one new bdtaxr_source_mapping per
 * matching source id. All new links are saved in one call and returned as the success payload.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.impl.HbsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.engine.EngineService;

/**
 * 环境保护税（按季）申报引擎：所属季度的大气水、固废、噪声税源关联到申报表（bdtaxr_source_mapping），
 * 主表取数按申报表取关联的税源
 */
public class HbsAqEngineServiceImpl implements EngineService {

    @Override
    public ApiResult runEngine(EngineModel model) {
        // A missing sbbid becomes the text null, and Long.valueOf then throws
        // NumberFormatException.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        // Built once, so the same organisation and date filters apply to every source entity
        // queried below.
        QFilter[] filters = HbsDeclareItemListServiceImpl.getSourceFilters(Long.valueOf(model.getOrgId()),
                DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
        List<DynamicObject> mappings = new ArrayList<>();
        for (String entity : HbsDeclareItemListServiceImpl.SOURCE_ENTITIES) {
            // 重新生成时先删除原关联
            DeleteServiceHelper.delete("bdtaxr_source_mapping", new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("source", "=", entity)});
            for (DynamicObject source : QueryServiceHelper.query(entity, "id", filters)) {
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bdtaxr_source_mapping");
                mapping.set("sbbid", sbbid);
                mapping.set("source", entity);
                mapping.set("sourceid", source.getLong("id"));
                mappings.add(mapping);
            }
        }
        // Runs after every delete, so if no source matches, the declaration is left with no links.
        SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        return ApiResult.success(mappings);
    }
}
