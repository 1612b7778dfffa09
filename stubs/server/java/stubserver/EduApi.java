package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's education area (part of {@link StubServer}): the province list,
 * each province's schools, and each account's submitted education. It keeps its own state and
 * answers from it.
 * <ul>
 * <li>/edu/provinces: data [{province_id, province_name}]</li>
 * <li>/edu/schools (province_id): data [{school_name}]; an unknown province fails with "02"</li>
 * <li>/edu/update (account, school, year, level): stores them; an unknown school fails with "02"</li>
 * </ul>
 */
public class EduApi {

    /** Province id to its name and schools. */
    final Map<String, String[]> provinces = new LinkedHashMap<>();
    /** Account to its education {school, year, level}. */
    public final Map<String, String[]> education = new ConcurrentHashMap<>();

    /** The state of the last server started, for a test's setup and checks. */
    public static EduApi last;

    public static void register(StubServer server) {
        EduApi api = new EduApi();
        last = api;
        api.provinces.put("11", new String[]{"北京", "北京大学", "清华大学", "北京师范大学"});
        api.provinces.put("31", new String[]{"上海", "复旦大学", "同济大学"});
        api.provinces.put("44", new String[]{"广东", "中山大学", "华南理工大学"});
        server.on("/edu/provinces", p -> api.provinces());
        server.on("/edu/schools", api::schools);
        server.on("/edu/update", api::update);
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

    String schools(Map<String, String> p) {
        String[] province = provinces.get(p.get("province_id"));
        if (province == null) {
            return StubServer.fail("02", "no such province");
        }
        JSONArray list = new JSONArray();
        for (int i = 1; i < province.length; i++) {
            JSONObject item = new JSONObject();
            item.put("school_name", province[i]);
            list.add(item);
        }
        return StubServer.ok(list);
    }

    String update(Map<String, String> p) {
        String school = p.get("school");
        boolean known = false;
        for (String[] province : provinces.values()) {
            for (int i = 1; i < province.length; i++) {
                known |= province[i].equals(school);
            }
        }
        if (!known || p.get("account") == null) {
            return StubServer.fail("02", "no such school");
        }
        education.put(p.get("account"), new String[]{school, p.get("year"), p.get("level")});
        return StubServer.ok(null);
    }
}
