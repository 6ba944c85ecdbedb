/*
 * Copies declaration report details onto tax draft records, and later updates or clears them.
 * writeBackDeclareReportInfo stamps the report id, number, status and bill status onto drafts
 * grouped by tax type. writeBackDeclareReportByField and deleteDeclareReportInfo find drafts by
 * declareid across every draft entity in TcretDraftEnum, then set one field or clear all four.
 */
package kd.taxc.tcret.business.draft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.common.enums.TcretDraftEnum;

public class DraftWriteBackService {
    /**
     * Only these four fields are loaded, and these are the fields the methods below set and save.
     */
    private static String FIELD = "declareid,declarenumber,declarestatus,declarebillstatus";
    /**
     * Each map key is a tax type, resolved to its draft entity through TcretDraftEnum; each value
     * lists draft ids of that entity. Nothing happens when the map or the report id is null. A
     * null number or status is written as it is.
     */
    public static void writeBackDeclareReportInfo(Map<String,List<Long>> draft, Long declareReportId, String declarenumber, String declarestatus, String declarebillstatus) {
        if (draft!=null&&declareReportId!=null){
            for (Map.Entry<String, List<Long>> entry : draft.entrySet()) {
                String entityName = TcretDraftEnum.getByTaxType(entry.getKey()).getDraft();
                List<Long> draftIds = entry.getValue();
                DynamicObject[] objs = BusinessDataServiceHelper.load(entityName,FIELD,new QFilter[]{new QFilter("id", QCP.in,draftIds)});
                if(objs!=null){
                    for (DynamicObject obj : objs) {
                        obj.set("declareid",declareReportId);
                        obj.set("declarenumber",declarenumber);
                        obj.set("declarestatus",declarestatus);
                        obj.set("declarebillstatus",declarebillstatus);
                    }
                }
                // Saves once per tax type, covering all loaded drafts of that entity.
                SaveServiceHelper.save(objs);
            }
        }
    }
    /**
     * Each id is converted through its string form, so Long, Integer and numeric String entries
     * all work. A non-numeric entry throws NumberFormatException before any draft is loaded.
     */
    public static void writeBackDeclareReportByField(List<Object> declareReportIdlist, String fieldName,String value) {
    	List<Long> ids = new ArrayList<>(declareReportIdlist.size());
    	for (Object o : declareReportIdlist) {
			ids.add(Long.parseLong(o.toString()));
		}
    	// Every draft entity is searched, because a report id alone does not identify which draft
    	// type points at it. Entities with no matching drafts are skipped without an update.
    	for (TcretDraftEnum tcretDraftEnum : TcretDraftEnum.values()) {
			String entityName = tcretDraftEnum.getDraft();
			EntityMetadataCache.getDataEntityType(entityName);
            QFilter[] filters = new QFilter[] { new QFilter("declareid", QCP.in, ids.toArray())};
            DynamicObject[] loadResult = BusinessDataServiceHelper.load(entityName,FIELD,filters);
            if (loadResult != null && loadResult.length != 0) {
                for (DynamicObject obj : loadResult) {
                    obj.set(fieldName,value);
                }
                SaveServiceHelper.update(loadResult);
            }
        }
    }
    /**
     * Reverses writeBackDeclareReportInfo: all four fields are set to null on every draft, of any
     * type, that points at the given reports. The ids are passed straight to the filter, without
     * the conversion done in writeBackDeclareReportByField.
     */
    public static void deleteDeclareReportInfo(List<Long> declareReportIdlist) {
        for (TcretDraftEnum tcretDraftEnum : TcretDraftEnum.values()) {
            String entityName = tcretDraftEnum.getDraft();
            EntityMetadataCache.getDataEntityType(entityName);
            QFilter[] filters = new QFilter[]{new QFilter("declareid", QCP.in, declareReportIdlist.toArray())};
            DynamicObject[] loadResult = BusinessDataServiceHelper.load(entityName, FIELD, filters);
            if(loadResult!=null&&loadResult.length!=0){
                for (DynamicObject obj : loadResult) {
                    obj.set("declareid",null);
                    obj.set("declarenumber",null);
                    obj.set("declarestatus",null);
                    obj.set("declarebillstatus",null);
                }
                SaveServiceHelper.update(loadResult);
            }
        }
    }


}
