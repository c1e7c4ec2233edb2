/*
 * Compiles a URI template into a regular expression once, then matches request paths against it to
 * pull out variable values.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 接口地址模板，如 /v2/app/bill/{id}；{name} 为路径变量，匹配一段不含 / 的文本
 */
public class ApiUriModel implements Serializable {

    private static final long serialVersionUID = 2204958311716270641L;
    private static final Pattern VARIABLE = Pattern.compile("\\{([^/{}]+)}");

    private final List<String> names = new ArrayList<>();
    private final Pattern pattern;

    public ApiUriModel(String uriPattern) {
        StringBuilder regex = new StringBuilder();
        Matcher matcher = VARIABLE.matcher(uriPattern);
        int from = 0;
        while (matcher.find()) {
            // Literal text is quoted so characters such as . or ? match themselves, and each
            // variable becomes one capturing group, ([^/]+). Names are recorded in the same order,
            // so group i+1 belongs to names[i].
            regex.append(Pattern.quote(uriPattern.substring(from, matcher.start()))).append("([^/]+)");
            names.add(matcher.group(1));
            from = matcher.end();
        }
        regex.append(Pattern.quote(uriPattern.substring(from)));
        pattern = Pattern.compile(regex.toString());
    }

    public boolean isPathVariable() {
        return !names.isEmpty();
    }

    /**
     * 例：模板 /v2/app/bill/{id} 与 /v2/app/bill/123 得到 {id=123}；不匹配时为空
     */
    public Map<String, String> getMatchValues(String url) {
        Matcher matcher = url == null ? null : pattern.matcher(url);
        // matches() requires the whole URL, so /v2/app/bill/1/x does not match /v2/app/bill/{id}.
        // For a template without variables, both a match and a mismatch give an empty map.
        if (matcher == null || !matcher.matches()) {
            return Collections.emptyMap();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // If a variable name appears twice, the map keeps the value from the later group.
            values.put(names.get(i), matcher.group(i + 1));
        }
        return values;
    }
}
