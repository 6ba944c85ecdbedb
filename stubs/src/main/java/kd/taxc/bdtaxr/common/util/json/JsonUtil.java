package kd.taxc.bdtaxr.common.util.json;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the tax base module's JSON helpers, on fastjson.
 */
public class JsonUtil {

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
