/*
 * Turns each row of a data set into a map keyed as entry#field and collects the maps in row order;
 * for example, entry "e" and field "sl" give the key "e#sl". The data set is read to its end, and
 * an empty one gives an empty list. All three methods share one loop: sl is parsed as a rate, with
 * per-mille strings divided by 1000. After that, Date values are formatted and BigDecimal values
 * of fields named in scale2Fields are scaled through BigDecimalUtil. The Hbs variant adds a
 * looked-up sm column, and the Zys variant adds a jsyj column chosen by levy.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class DataSetUtils {

    /**
     * dataset转换map列表
     *
     * @param dataSet   数据集
     * @param entry     固定对公共表对应分单
     * @param fields    映射到数据库的字段
     * @return 字段映射列表
     */
    public static List<Map<String, Object>> dataSet2ListMap(DataSet dataSet, String entry, List<String> fields, List<String> scale2Fields) {
        List<Map<String, Object>> maps = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            HashMap<String, Object> resultMap = new HashMap<>();
            Row row = dataSet.next();
            for (String field : fields) {
                String key = String.format("%s#%s", entry, field);
                if (Objects.equals("sl", field)) {
                    // The rate is read as text so that a per-mille suffix can be detected, which
                    // means the value must not be null. "5‰" loses the sign, becomes 5 and is
                    // divided by 1000 to give "0.005", while "0.03" passes unchanged. Dividing by
                    // 1000 always ends in a finite decimal, so divide without a scale does not
                    // throw here.
                    String taxrate = row.get(field).toString();
                    BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
                    if (taxrate.contains("‰")) {
                        taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000L));
                    }
                    // toPlainString keeps small rates out of exponent notation.
                    resultMap.put(key, taxrateBigDecimal.toPlainString());

                } else {
                    resultMap.put(key, row.get(field));
                }
                // These checks run after the branch above for every field, so a Date value ends up
                // as its formatted string and a BigDecimal listed in scale2Fields ends up scaled,
                // replacing what the branch stored; a null scale2Fields only skips the scaling.
                if (row.get(field) instanceof Date) {
                    resultMap.put(key, DateUtils.format(((Date) row.get(field))));
                } else if (scale2Fields != null && scale2Fields.contains(field) && row.get(field) instanceof BigDecimal) {
                    resultMap.put(key, BigDecimalUtil.setScale(row.get(field)));
                }
            }
            maps.add(resultMap);
        }
        return maps;
    }

    /**
     * dataset转换map列表
     *
     * @param dataSet   数据集
     * @param entry     固定对公共表对应分单
     * @param fields    映射到数据库的字段
     * @return 字段映射列表
     */
    public static List<Map<String, Object>> dataSet2ListMap4Hbs(DataSet dataSet, String entry, List<String> fields, List<String> scale2Fields) {
        List<Map<String, Object>> maps = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            HashMap<String, Object> resultMap = new HashMap<>();
            Row row = dataSet.next();
            for (String field : fields) {
                String key = String.format("%s#%s", entry, field);
                if (Objects.equals("sl", field)) {
                    String taxrate = row.get(field).toString();
                    BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
                    if (taxrate.contains("‰")) {
                        taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000L));
                    }
                    resultMap.put(key, taxrateBigDecimal.toPlainString());

                } else if ("sm".equals(field)) {
                    // sm is the tax item of wrwzszm (when selected), else of wrwmc. The row has no
                    // sm column of its own.
                    Long wrwzszm = Arrays.asList(dataSet.getRowMeta().getFieldNames()).contains("wrwzszm") ? row.getLong("wrwzszm") : null;
                    resultMap.put(key, HbsUtils.doQueryTaxItem(wrwzszm, row.getLong("wrwmc")));
                } else {
                    resultMap.put(key, row.get(field));
                }
                // sm is excluded from the Date check, so the looked-up tax item is never replaced
                // by a row value.
                if (!"sm".equals(field) && row.get(field) instanceof Date) {
                    resultMap.put(key, DateUtils.format(((Date) row.get(field))));
                } else if (scale2Fields != null && scale2Fields.contains(field) && row.get(field) instanceof BigDecimal) {
                    resultMap.put(key, BigDecimalUtil.setScale(row.get(field)));
                }
            }
            maps.add(resultMap);
        }
        return maps;
    }

    /**
     * Performs the same conversion as dataSet2ListMap, with jsyj derived from the levy kind
     * instead of read from the row.
     */
    public static List<Map<String, Object>> dataSet2ListMapForZys(DataSet dataSet, String entry, List<String> fields, List<String> scale2Fields) {
        List<Map<String, Object>> maps = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            HashMap<String, Object> resultMap = new HashMap<>();
            Row row = dataSet.next();
            for (String field : fields) {
                String key = String.format("%s#%s", entry, field);
                if (Objects.equals("sl", field)) {
                    String taxrate = row.get(field).toString();
                    BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
                    if (taxrate.contains("‰")) {
                        taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000L));
                    }
                    resultMap.put(key, taxrateBigDecimal.toPlainString());

                } else if ("jsyj".equals(field)) {
                    // For levy cjjz, jsyj takes the scaled jsxse value, and for levy cljz the
                    // scaled jsxssl value; any other levy puts no jsyj key into the map.
                    String  levy = row.getString("levy");
                    if ("cjjz".equals(levy)) {
                        resultMap.put(key, BigDecimalUtil.setScale(row.getBigDecimal("jsxse")));
                    } else if ("cljz".equals(levy)) {
                        resultMap.put(key, BigDecimalUtil.setScale(row.getBigDecimal("jsxssl")));
                    }
                }  else {
                    resultMap.put(key, row.get(field));
                }
                // jsyj skips the Date and scale steps, so the value chosen by levy is kept as
                // stored.
                if (!"jsyj".equals(field)){
                    if (row.get(field) instanceof Date) {
                        resultMap.put(key, DateUtils.format(((Date) row.get(field))));
                    } else if (scale2Fields != null && scale2Fields.contains(field) && row.get(field) instanceof BigDecimal) {
                        resultMap.put(key, BigDecimalUtil.setScale(row.get(field)));
                    }
                }
            }
            maps.add(resultMap);
        }
        return maps;
    }

}
