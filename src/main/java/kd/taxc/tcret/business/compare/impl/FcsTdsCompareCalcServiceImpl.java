/*
 * Builds the comparison rows for a compare document by matching records from
 * tcret_fcs_accrual_draft against declared records found through tcret_query_report, for either
 * the fcs_bd or the cztdsys_bd draft type. doCalcCompareDetails reads the provision share plan to
 * decide whether rows are split by accounting org and business dimension, then hands off to
 * calFcsList or calTdsList. Those query both sides, group each side by a string key built the same
 * way on both sides, and create one entry per key in the union of keys. Each row carries jtse from
 * the draft side and sbse from the declared side, and btse is set to sbse minus jtse.
 */
package kd.taxc.tcret.business.compare.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.compare.CompareCalcService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.DynamicUtils;

import org.apache.commons.collections.CollectionUtils;

public class FcsTdsCompareCalcServiceImpl implements CompareCalcService {

    private static final String SEPARATE = "_";

    /**
     * Returns the compare object's own entryentity collection after filling it in place, so
     * callers see the same collection the document holds.
     */
    @Override
    public DynamicObjectCollection doCalcCompareDetails(DynamicObject compareObj) {
        DynamicObjectCollection detailList = compareObj.getDynamicObjectCollection("entryentity");
        String drafttype = compareObj.getString("drafttype");
        boolean isdimprovision = false;
        String provisiondimension = null;
        Date skssqq = compareObj.getDate("skssqq");
        Date skssqz = compareObj.getDate("skssqz");
        // Category id 7 is used for fcs_bd and 9 for any other draft type; the plan is looked up
        // for the single tax org over the skssqq to skssqz period.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper
                .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(Long.valueOf(compareObj.getLong("org.id"))),
                        "fcs_bd".equals(drafttype) ? 7L : 9L, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        // With no plan, or a failed lookup, isdimprovision stays false and no dimension split is
        // applied. With several plans, only the first one's rule settings are used.
        if (taxResult.isSuccess() && CollectionUtils.isNotEmpty(taxResult.getData())) {
            DynamicObjectCollection dataList = taxResult.getData();
            DynamicObject object = dataList.get(0);
            isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            provisiondimension = object.getString("ruleentity.rule.provisiondimension");
        }
        // This org fills in rows whose accounting org is 0, and it is the row org whenever the
        // plan does not split by accounting org.
        Long defaultAccountOrg = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(Long.valueOf(compareObj.getLong("org.id"))).getData();
        // A draft type other than these two leaves the entry collection untouched.
        if ("fcs_bd".equals(drafttype)) {
            calFcsList(compareObj, detailList, isdimprovision, provisiondimension, defaultAccountOrg);
        } else if ("cztdsys_bd".equals(drafttype)) {
            calTdsList(compareObj, detailList, isdimprovision, provisiondimension, defaultAccountOrg);
        }
        return detailList;
    }

    /**
     * Price-based and rent-based rows go into the same detailList: all price rows are added first,
     * then all rent rows.
     */
    private void calFcsList(DynamicObject compareObj, DynamicObjectCollection detailList, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        // Cleared before any row is added, so a recalculation replaces the previous rows rather
        // than appending to them.
        detailList.clear();
        DynamicObjectCollection jtPriceDetail = findJtDetail(compareObj, FcsTypeEnum.FCS_BY_PRICE, defaultAccountOrg);
        DynamicObjectCollection jtHireDetail = findJtDetail(compareObj, FcsTypeEnum.FCS_BY_HIRE, defaultAccountOrg);
        DynamicObjectCollection sbbPriceDetail = findSbbDetail(compareObj, FcsTypeEnum.FCS_BY_PRICE, defaultAccountOrg);
        DynamicObjectCollection sbbHireDetail = findSbbDetail(compareObj, FcsTypeEnum.FCS_BY_HIRE, defaultAccountOrg);

        // Draft rows use jtGroupByFunction; declared rows use sbbGroupByFunction, which must
        // produce equal strings for matching records or the two sides land on separate rows.
        Map<String, List<DynamicObject>> jtPriceGroup = jtPriceDetail.stream()
                .collect(Collectors.groupingBy(jtGroupByFunction(isdimprovision, provisiondimension)));
        Map<String, List<DynamicObject>> jtHireGroup = jtHireDetail.stream()
                .collect(Collectors.groupingBy(jtGroupByFunction(isdimprovision, provisiondimension)));
        // The price-based declared rows carry their accounting org in sourceid.accountorg, while
        // the rent-based rows below use sourceid.accorg, matching the fields findSbbDetail selects
        // for each type.
        Map<String, List<DynamicObject>> sbbPriceGroup = sbbPriceDetail.stream()
                .collect(Collectors.groupingBy(sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.FCS_BY_PRICE, "sourceid.accountorg")));
        Map<String, List<DynamicObject>> sbbHireGroup = sbbHireDetail.stream()
                .collect(Collectors.groupingBy(sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.FCS_BY_HIRE, "sourceid.accorg")));
        createFcsDetail(FcsTypeEnum.FCS_BY_PRICE, jtPriceDetail, sbbPriceDetail, isdimprovision, provisiondimension, defaultAccountOrg, jtPriceGroup, sbbPriceGroup, detailList);

        createFcsDetail(FcsTypeEnum.FCS_BY_HIRE, jtHireDetail, sbbHireDetail, isdimprovision, provisiondimension, defaultAccountOrg, jtHireGroup, sbbHireGroup, detailList);


    }

    /**
     * Unlike calFcsList, the collection is not cleared here; createTdsDetail clears it after the
     * queries have run.
     */
    private void calTdsList(DynamicObject compareObj, DynamicObjectCollection detailList, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        DynamicObjectCollection jtDetail = findJtDetail(compareObj, FcsTypeEnum.TDS, defaultAccountOrg);
        DynamicObjectCollection sbbDetail = findSbbDetail(compareObj, FcsTypeEnum.TDS, defaultAccountOrg);

        Map<String, List<DynamicObject>> jtGroup = jtDetail.stream()
                .collect(Collectors.groupingBy(jtGroupByFunction(isdimprovision, provisiondimension)));
        // The TDS declared rows are keyed on landlevel instead of a fixed label, so the draft
        // rows' taxitem must hold the same land level text to match.
        Map<String, List<DynamicObject>> sbbGroup = sbbDetail.stream()
                .collect(Collectors.groupingBy(sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.TDS, "sourceid.accountorg")));
        createTdsDetail(jtDetail, sbbDetail, isdimprovision, provisiondimension, defaultAccountOrg, jtGroup, sbbGroup, detailList);
    }

    /**
     * Rows are created in HashSet iteration order, so their order is not tied to the source data
     * order.
     */
    private void createFcsDetail(FcsTypeEnum typeEnum, DynamicObjectCollection jtDetail, DynamicObjectCollection sbbDetail,
                                 boolean isdimprovision, String provisiondimension, Long defaultAccountOrg,
                                 Map<String, List<DynamicObject>> jtGroup, Map<String, List<DynamicObject>> sbbGroup, DynamicObjectCollection detailList) {
        // The union of both key sets gives one row for a key found only on the draft side, only on
        // the declared side, or on both.
        Set<String> keys = new HashSet<>();
        keys.addAll(jtGroup.keySet());
        keys.addAll(sbbGroup.keySet());
        // Source ids from both sides are loaded in one batch so that each row can read its tax
        // authority, number and name.
        Set<Long> sourceIds = jtDetail.stream().map(item -> Long.valueOf(item.getLong("taxsourceid")))
                .collect(Collectors.toSet());
        sourceIds.addAll(sbbDetail.stream().map(item -> Long.valueOf(item.getLong("sourceid")))
                .collect(Collectors.toSet()));
        Map<Long, DynamicObject> sourcesMap = findSource(sourceIds, typeEnum.getSourceEntity());
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        for (String key : keys) {
            // The row is added before its values are known, so a key whose declared list has no
            // entry with a non-blank taxlimit still yields a row.
            DynamicObject entity = detailList.addNew();
            List<DynamicObject> jtEntityList = jtGroup.get(key);
            // The draft values are written first; when the key also has declared data,
            // setEntityBySbb and the lines after it overwrite the shared fields, so declared
            // values win and only jtse stays from the draft side.
            if (EmptyCheckUtils.isNotEmpty(jtEntityList)) {
                DynamicObject jtEntity = jtEntityList.get(0);
                setEntityByJt(properties, entity, jtEntityList, isdimprovision, provisiondimension, defaultAccountOrg);
                // 设置税源信息
                entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", jtEntity.getLong("taxsourceid")));
                // Without a loaded source, taxoffice, itemnumber and projectname are left unset on
                // the draft path.
                if (sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))) != null) {
                    entity.set("taxoffice", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("taxauthority"));
                    entity.set("itemnumber", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("number"));
                    entity.set("projectname", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("name"));
                    // For rent-based rows the source's fcsbasicinfo replaces the project
                    // reference, and the lease contract number replaces the item number.
                    if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                        entity.set("projectnumber", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("fcsbasicinfo"));
                        entity.set("itemnumber", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("leasecontractno"));
                        entity.set("projectname", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("fcsbasicinfo.name"));
                    }
                }
            }
            // The group holds every declared record for the key, including those with a blank
            // taxlimit; all of them go into sbse, but only the chosen one supplies the descriptive
            // fields.
            List<DynamicObject> sbbEntityList = sbbGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(sbbEntityList)) {
                // 取第一条纳税期限不为空的申报明细
                Optional<DynamicObject> optional=sbbEntityList.stream().filter(item->StringUtil.isNotBlank(item.getString("taxlimit"))).findFirst();
                if(optional.isPresent()){
                    DynamicObject sbbEntity=optional.get();
                    // sbbEntityList is passed whole so calSbse sums every record of the key, while
                    // sbbEntity supplies taxlimit, the dimensions and the accounting org.
                    setEntityBySbb(properties, entity, sbbEntityList, sbbEntity, isdimprovision, provisiondimension, defaultAccountOrg, typeEnum);
                    // 设置税源信息
                    entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", sbbEntity.getLong("sourceid")));
                    // For rent-based rows the project reference is taken from the source's
                    // fcsbasicinfo, selected as sourceid.fcsbasicinfo in findSbbDetail.
                    if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                        entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", sbbEntity.getLong("sourceid.fcsbasicinfo")));
                    }
                    // Same overwrite as on the draft path, but looked up by the declared record's
                    // sourceid; for the same key both ids are the same value, since the key starts
                    // with it.
                    if (sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))) != null) {
                        entity.set("taxoffice", sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))).get("taxauthority"));
                        entity.set("itemnumber", sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))).get("number"));
                        entity.set("projectname", sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))).get("name"));

                        if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                            entity.set("itemnumber", sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))).get("leasecontractno"));
                            entity.set("projectname", sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))).get("fcsbasicinfo.name"));
                        }
                    }
                }

            }
            // For example, sbse 120.00 and jtse 100.00 give btse 20.00; a key with data on only
            // one side leaves the other amount unset before this subtraction.
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
    }

    /**
     * Works like createFcsDetail for the land tax type, except that sources always come from
     * tdm_tds_basic_info and a missing source gives fallback values instead of leaving fields
     * unset.
     */
    private void createTdsDetail(DynamicObjectCollection jtDetail, DynamicObjectCollection sbbDetail, boolean isdimprovision, String provisiondimension,
                                 Long defaultAccountOrg, Map<String, List<DynamicObject>> jtGroup, Map<String, List<DynamicObject>> sbbGroup, DynamicObjectCollection detailList) {
        Set<String> keys = new HashSet<>();
        keys.addAll(jtGroup.keySet());
        keys.addAll(sbbGroup.keySet());
        Set<Long> sourceIds = jtDetail.stream().map(item -> Long.valueOf(item.getLong("taxsourceid")))
                .collect(Collectors.toSet());
        sourceIds.addAll(sbbDetail.stream().map(item -> Long.valueOf(item.getLong("sourceid"))).collect(Collectors.toSet()));
        Map<Long, DynamicObject> sourcesMap = findSource(sourceIds, "tdm_tds_basic_info");
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        // The properties were read before this clear; clearing removes the rows but not the
        // collection's type, so they remain valid for the new rows.
        detailList.clear();

        for (String key : keys) {
            DynamicObject entity = detailList.addNew();
            List<DynamicObject> jtEntityList = jtGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(jtEntityList)) {
                DynamicObject jtEntity = jtEntityList.get(0);
                // A missing source sets taxoffice to 0 and projectname to a single space rather
                // than leaving them empty.
                setEntityByJt(properties, entity, jtEntityList, isdimprovision, provisiondimension, defaultAccountOrg);
                // 设置税源信息
                entity.set("taxoffice", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))) == null ? Long.valueOf(0L)
                        : sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("taxauthority"));
                entity.set("landnumber", DynamicUtils.setDynamicObject(properties, "landnumber", jtEntity.getLong("taxsourceid")));
                entity.set("projectname", sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))) == null ? " "
                        : sourcesMap.get(Long.valueOf(jtEntity.getLong("taxsourceid"))).get("name"));
            }
            List<DynamicObject> sbbEntityList = sbbGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(sbbEntityList)) {
                // Only the first declared record with a non-blank taxlimit supplies the row
                // fields; if none has one, the row keeps only the draft values and has no sbse.
                Optional<DynamicObject> optional=sbbEntityList.stream().filter(item->StringUtil.isNotBlank(item.getString("taxlimit"))).findFirst();
                if(optional.isPresent()){
                    DynamicObject sbbEntity=optional.get();
                    setEntityBySbb(properties, entity, sbbEntityList, sbbEntity, isdimprovision, provisiondimension, defaultAccountOrg, FcsTypeEnum.TDS);
                    // 设置税源信息
                    entity.set("taxoffice", sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))) == null ? Long.valueOf(0L)
                            : sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))).get("taxauthority"));
                    entity.set("landnumber", DynamicUtils.setDynamicObject(properties, "landnumber", sbbEntity.getLong("sourceid")));
                    entity.set("projectname", sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))) == null ? " "
                            : sourcesMap.get(Long.valueOf(sbbEntity.getLong("sourceid"))).get("name"));
                }

            }
            // The difference is computed after both sides have been written, so it reflects the
            // final sbse and jtse of the row.
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
    }

    /**
     * All records in the group share the key, so the first one supplies taxitem, taxlimit and the
     * dimensions, while jtse is the sum of jtynse across the whole group.
     */
    private void setEntityByJt(DataEntityPropertyCollection properties, DynamicObject entity, List<DynamicObject> jtEntityList, boolean isdimprovision, String provisiondimension,
                               Long defaultAccountOrg) {
        DynamicObject jtEntity = jtEntityList.get(0);

        entity.set("taxitem", jtEntity.getString("taxitem"));
        entity.set("taxlimit", jtEntity.getString("taxlimit"));
        // provisiondimension is matched by substring, so a value containing both accountorg and
        // businessdimension turns on both splits.
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", jtEntity.getLong("accountorg")));
        } else {
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
        }
        // Without the business dimension split, these three fields are not written at all rather
        // than being cleared.
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
            entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties, "bizdimensiontype", jtEntity.getString("bizdimensiontype")));
            entity.set("bizdimensionname", jtEntity.getString("bizdimensionname"));
            entity.set("bizdimensionid", jtEntity.getString("bizdimensionid"));
        }
        entity.set("jtse", BigDecimalUtil.sumDynamicObjectAmount(jtEntityList, "jtynse"));
    }

    /**
     * The tax item comes from landlevel for TDS and from the fixed localized label for the two FCS
     * types, the same values sbbGroupByFunction puts into the key.
     */
    private void setEntityBySbb(DataEntityPropertyCollection properties, DynamicObject entity, List<DynamicObject> sbbEntityList,
                                DynamicObject sbbEntity, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg, FcsTypeEnum typeEnum) {
        if (FcsTypeEnum.TDS == typeEnum) {
            entity.set("taxitem", sbbEntity.getString("landlevel"));
        } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            entity.set("taxitem", ResManager.loadKDString("从价计征","FcsTdsCompareCalcServiceImpl_0","taxc-tcret",new Object[0]));
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            entity.set("taxitem", ResManager.loadKDString("从租计征","FcsTdsCompareCalcServiceImpl_1","taxc-tcret",new Object[0]));
        }
        entity.set("taxlimit", sbbEntity.getString("taxlimit"));
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
            entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties, "bizdimensiontype", sbbEntity.getString("sourceid.bizdimensiontype")));
            entity.set("bizdimensionname", sbbEntity.getString("sourceid.bizdimensionname"));
            entity.set("bizdimensionid", sbbEntity.getString("sourceid.bizdimensionid"));
        }
        // TDS and price-based records select sourceid.accountorg, and rent-based records select
        // sourceid.accorg; containsProperty picks whichever field the query returned.
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
            if (sbbEntity.containsProperty("sourceid.accountorg")) {
                entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", sbbEntity.getLong("sourceid.accountorg")));
            } else {
                entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", sbbEntity.getLong("sourceid.accorg")));
            }
        } else {
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
        }
        entity.set("sbse", calSbse(sbbEntityList));
    }

    /**
     * Records not flagged isxgm add currentpayable minus currentjmamount; isxgm records only
     * subtract their currentjmamount. For example, non-isxgm records (100, 10) and (50, 0) plus an
     * isxgm record with currentjmamount 5 give 90 + 50 - 5 = 135.
     */
    private BigDecimal calSbse(List<DynamicObject> sbbEntityList) {
        List<DynamicObject> notXgmList = sbbEntityList.stream().filter(entry -> !entry.getBoolean("isxgm"))
                .collect(Collectors.toList());
        List<DynamicObject> xgmList = sbbEntityList.stream().filter(entry -> entry.getBoolean("isxgm"))
                .collect(Collectors.toList());
        // The reduce starts at BigDecimal.ZERO, so an empty list gives 0 rather than failing.
        BigDecimal sbseNotXgm = notXgmList.stream()
                .map(item -> item.getBigDecimal("currentpayable").subtract(item.getBigDecimal("currentjmamount")))
                .collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal jmseXgm = xgmList.stream().map(item -> item.getBigDecimal("currentjmamount"))
                .collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        return sbseNotXgm.subtract(jmseXgm);
    }

    /**
     * Builds taxsourceid_taxitem, then appends _accountorg and _bizdimensiontype_bizdimensionname
     * when the plan asks for those splits. For example, source 101 with accountorg 5 and an
     * accountorg-only split gives "101_<taxitem>_5".
     */
    private Function<DynamicObject, String> jtGroupByFunction(boolean isdimprovision, String provisiondimension) {
        return item -> {
            // accountorg here has already had 0 replaced by the default org in findJtDetail, so
            // rows without an org group together with rows that carry the default org.
            String key = item.getString("taxsourceid") + "_" + item.getString("taxitem");
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                key = key + "_" + item.getString("accountorg");
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                key = key + "_" + item.getString("bizdimensiontype") + "_" + item.getString("bizdimensionname");
            }
            return key;
        };
    }

    /**
     * Must produce the same string layout as jtGroupByFunction so that matching records share a
     * key; accorgName tells which selected field holds the accounting org for this type.
     */
    private Function<DynamicObject, String> sbbGroupByFunction(boolean isdimprovision, String provisiondimension, FcsTypeEnum typeEnum, String accorgName) {
        return item -> {
            StringBuilder sb = new StringBuilder();
            // sourceid takes the place of taxsourceid; both hold the same source id, so this
            // prefix lines up with the draft key.
            sb.append(item.getString("sourceid")).append("_");
            if (FcsTypeEnum.TDS == typeEnum) {
                sb.append(item.getString("landlevel"));
            } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
                // The fixed localized label stands in for taxitem, so a draft row only matches
                // when its taxitem equals the same loaded label.
                sb.append(ResManager.loadKDString("从价计征","FcsTdsCompareCalcServiceImpl_0","taxc-tcret",new Object[0]));
            } else {
                sb.append(ResManager.loadKDString("从租计征","FcsTdsCompareCalcServiceImpl_1","taxc-tcret",new Object[0]));
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                sb.append("_").append(item.getString(accorgName));
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                sb.append("_").append(item.getString("sourceid.bizdimensiontype")).append("_")
                        .append(item.getString("sourceid.bizdimensionname"));
            }
            return sb.toString();
        };
    }

    /**
     * Draft rows are taken only from bills whose period lies within the compare period, whose
     * entry taxlimit equals the compare object's frequency, whose billstatus is C and whose
     * taxtype is this type's tax category.
     */
    private DynamicObjectCollection findJtDetail(DynamicObject compareObj, FcsTypeEnum typeEnum, Long defaultAccountOrg) {
        // Entry fields are aliased to flat names, so the rest of this class reads them as taxitem,
        // accountorg, jtynse and so on.
        String selectFields = "entryentity.taxitem as taxitem,entryentity.taxlimit as taxlimit,entryentity.accorg as accountorg,entryentity.jtynse as jtynse,entryentity.bizdimensiontype as bizdimensiontype,entryentity.bizdimensionname as bizdimensionname,entryentity.bizdimensionid as bizdimensionid,entryentity.taxsourceid as taxsourceid,entryentity.projectname as projectname";
        QFilter q1 = new QFilter("org", "=", compareObj.get("org.id"));
        QFilter q2 = new QFilter("skssqq", ">=", compareObj.get("skssqq"));
        QFilter q3 = new QFilter("skssqz", "<=", compareObj.get("skssqz"));
        QFilter q4 = new QFilter("entryentity.taxlimit", "=", compareObj.get("frequency"));
        QFilter q5 = new QFilter("billstatus", "=", "C");
        QFilter q6 = new QFilter("taxtype", "=", typeEnum.getTaxCategory());
        // For the FCS types the taxitem filter is chained onto q6 to keep only entries of the
        // matching calculation label; TDS uses q6 unchanged.
        if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            q6.and(new QFilter("entryentity.taxitem", "=", ResManager.loadKDString("从价计征","FcsTdsCompareCalcServiceImpl_0","taxc-tcret",new Object[0])));
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            q6.and(new QFilter("entryentity.taxitem", "=", ResManager.loadKDString("从租计征","FcsTdsCompareCalcServiceImpl_1","taxc-tcret",new Object[0])));
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcret_fcs_accrual_draft", selectFields, new QFilter[]{q1, q2, q3, q4, q5, q6});
        // Rows with no accounting org get the default org, so grouping and the row org treat them
        // the same as rows that carry it explicitly.
        dynamicObjectCollection.forEach(item -> {
            if (item.getLong("accountorg") == 0L) {
                item.set("accountorg", defaultAccountOrg);
            }
        });

        return dynamicObjectCollection;
    }

    /**
     * Declared records are fetched in three steps: declared report ids, then non-isxgm records of
     * those reports with the matching taxlimit, then isxgm records of the same sources, added
     * without the taxlimit filter.
     */
    private DynamicObjectCollection findSbbDetail(DynamicObject compareObj, FcsTypeEnum typeEnum, Long defaultAccountOrg) {
        String selectFields = "id,sourceid,number,name,taxlimit,currentpayable,currentjmamount,sourceid.bizdimensiontype,sourceid.bizdimensionname,sourceid.bizdimensionid,isxgm";
        QFilter q1 = new QFilter("org", "=", compareObj.get("org.id"));
        QFilter q2 = new QFilter("entryentity.startdate", ">=", compareObj.get("skssqq"));
        QFilter q3 = new QFilter("entryentity.enddate", "<=", compareObj.get("skssqz"));
        // TDS records are found through reports whose entry taxtype is cztdsys; both FCS types
        // share reports of taxtype fcs and are told apart later by typeEnum's entity name.
        QFilter q4 = new QFilter("entryentity.taxtype", "in", FcsTypeEnum.TDS == typeEnum ? "cztdsys" : "fcs");
        QFilter q5 = new QFilter("declarestatus", "=", "declared");
        // The entry start and end dates must both fall inside the compare period for a report to
        // be included.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcret_query_report", "id", new QFilter[]{q1, q2, q3, q4, q5});
        List<Long> sbbIds = dynamicObjectCollection.stream().map(item -> Long.valueOf(item.getLong("id")))
                .collect(Collectors.toList());

        // The added fields depend on the type, which is why setEntityBySbb and sbbGroupByFunction
        // read the accounting org from different field names.
        if (FcsTypeEnum.TDS == typeEnum) {
            selectFields = selectFields + ",sourceid.accountorg,landlevel";
        } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            selectFields = selectFields + ",sourceid.accountorg";
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            selectFields = selectFields + ",sourceid.accorg,sourceid.fcsbasicinfo";
        }
        QFilter dateFilter = new QFilter("skssqq", ">=", compareObj.get("skssqq")).and(new QFilter("skssqz", "<=", compareObj.get("skssqz")));
        QFilter sbbFilter = new QFilter("sbbid", "in", sbbIds);
        QFilter notXgmFilter = new QFilter("isxgm", "=", Boolean.valueOf(false));
        QFilter taxlimitFilter = new QFilter("taxlimit", "=", compareObj.getString("frequency"));
        // The first pass returns only non-isxgm records whose taxlimit matches the compare
        // frequency.
        DynamicObjectCollection taxsources = QueryServiceHelper.query(typeEnum.getEntityName(), selectFields, new QFilter[]{sbbFilter, dateFilter, taxlimitFilter, notXgmFilter});
        // These id and source sets restrict the second query to sources already found and keep
        // records from the first pass from being fetched twice.
        Set<Long> ids = taxsources.stream().map(item -> Long.valueOf(item.getLong("id")))
                .collect(Collectors.toSet());
        Set<Long> sourceids = taxsources.stream().map(item -> Long.valueOf(item.getLong("sourceid")))
                .collect(Collectors.toSet());
        QFilter xgmFilter = new QFilter("isxgm", "=", Boolean.valueOf(true));
        // isxgm records are fetched without the taxlimit filter, but only for sources already
        // found above, so a source that has only isxgm records contributes nothing.
        DynamicObjectCollection xgmTaxsources = QueryServiceHelper.query(typeEnum.getEntityName(), selectFields, new QFilter[]{sbbFilter, dateFilter, xgmFilter, new QFilter("sourceid", "in", sourceids), new QFilter("id", "not in", ids)});
        // The combined list is what gets grouped; calSbse then splits it again by isxgm.
        taxsources.addAll(xgmTaxsources);
        // As in findJtDetail, an accounting org of 0 is replaced with the default org so that keys
        // and row orgs agree with the draft side.
        taxsources.forEach(item -> {
            if (item.containsProperty("sourceid.accountorg") && item.getLong("sourceid.accountorg") == 0L) {
                item.set("sourceid.accountorg", defaultAccountOrg);
            } else if (item.containsProperty("sourceid.accorg") && item.getLong("sourceid.accorg") == 0L) {
                item.set("sourceid.accorg", defaultAccountOrg);
            }
        });
        return taxsources;
    }

    /**
     * Loads full records of the given entity type by id and indexes them by id; ids that load no
     * record are simply absent, which the callers handle with their null checks.
     */
    private Map<Long, DynamicObject> findSource(Set<Long> sourceidSet, String entityname) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(sourceidSet.toArray(), MetadataServiceHelper.getDataEntityType(entityname));
        // On a duplicate id the first loaded record is kept.
        return Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(item -> Long.valueOf(item.getLong("id")), value -> value, (oldValue, newValue) -> oldValue));
    }

}
