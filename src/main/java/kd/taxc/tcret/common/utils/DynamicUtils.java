/*
 * Turns a raw value into the form that a field of the named property expects, wrapping ids for
 * base data properties.
 */
package kd.taxc.tcret.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;

/**
 * 动态对象工具
 */
public class DynamicUtils {

    /**
     * 按属性构造字段值：基础资料属性按id构造基础资料对象，其他属性返回原值
     */
    public static Object setDynamicObject(DataEntityPropertyCollection properties, String prop, Object value) {
        IDataEntityProperty property = properties.get(prop);
        if (property instanceof BasedataProp && value != null) {
            // Only the id is set on the new object; no other field of the base data is loaded. A
            // null value, or any property that is not base data, is returned unchanged.
            DynamicObject object = new DynamicObject(((BasedataProp) property).getComplexType());
            object.set("id", value);
            return object;
        }
        return value;
    }
}
