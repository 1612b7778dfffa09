package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app server's education lists (part of {@link StubServer}): the provinces and
 * each province's schools, kept in this object ({@code server.area(EduApi.class)}). The submitted
 * education itself is kept by {@link AppApi} ("/user/education").
 * <ul>
 * <li>/edu/provinces: data [{province_id, province_name}]</li>
 * <li>/edu/schools (province_id): data [{school_name}]; an unknown province fails with "02"</li>
 * </ul>
 */
public class EduApi {

    /** Province id to its name followed by its schools. */
    public final Map<String, String[]> provinces = new LinkedHashMap<>();

    public static void register(StubServer server) {
        EduApi edu = server.keep(EduApi.class, new EduApi());
        edu.provinces.put("11", new String[]{"北京", "北京大学", "清华大学", "北京师范大学"});
        edu.provinces.put("31", new String[]{"上海", "复旦大学", "同济大学"});
        edu.provinces.put("44", new String[]{"广东", "中山大学", "华南理工大学"});
        AppApi app = server.area(AppApi.class);
        app.signed(server, "/edu/provinces", (account, p) -> edu.provinces());
        app.signed(server, "/edu/schools", (account, p) -> edu.schools(p.get("province_id")));
    }

    String provinces() {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> e : provinces.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("province_id", e.getKey());
            item.put("province_name", e.getValue()[0]);
            list.add(item);
        }
        return StubServer.ok(list);
    }

    String schools(String provinceId) {
        String[] province = provinces.get(provinceId);
        if (province == null) {
            return StubServer.fail("02", "省份不存在");
        }
        JSONArray list = new JSONArray();
        for (int i = 1; i < province.length; i++) {
            JSONObject item = new JSONObject();
            item.put("school_name", province[i]);
            list.add(item);
        }
        return StubServer.ok(list);
    }
}
