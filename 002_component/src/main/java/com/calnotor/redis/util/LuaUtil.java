/*
 * Builds Redis SORT queries and Lua filter scripts for rows kept as a sorted set of ids per table
 * plus one hash per row at table:id. createLuaScript declares the table name, fields, operators
 * and arguments as Lua literals, then appends a fixed body. The body walks every id of the sorted
 * set, reads each field with HGET and returns the ids for which every condition holds. toLua
 * writes every byte other than ASCII letters and digits as a decimal escape.
 */
package com.calnotor.redis.util;

import com.calnotor.redis.constant.RedisConstant;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQuery;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class LuaUtil {

    /**
     * 脚本主体: 遍历表的zset, HGET各字段, 按操作符过滤, 返回满足全部条件的id
     */
    private static final String SCRIPT_BODY =
            "local function cmp(a, b)\n" +
            "  local na, nb = tonumber(a), tonumber(b)\n" +
            "  if na and nb then a, b = na, nb end\n" +
            "  if a == b then return 0 elseif a < b then return -1 else return 1 end\n" +
            "end\n" +
            "local function match(v, op, arg)\n" +
            "  if op == 'in' then\n" +
            "    for _, a in ipairs(arg) do if cmp(v, a) == 0 then return true end end\n" +
            "    return false\n" +
            "  elseif op == 'like' then\n" +
            "    return string.find(v, arg, 1, true) ~= nil\n" +
            "  end\n" +
            "  local c = cmp(v, arg)\n" +
            "  if op == '=' then return c == 0\n" +
            "  elseif op == '!=' then return c ~= 0\n" +
            "  elseif op == '>' then return c > 0\n" +
            "  elseif op == '>=' then return c >= 0\n" +
            "  elseif op == '<' then return c < 0\n" +
            "  elseif op == '<=' then return c <= 0\n" +
            "  end\n" +
            "  error('unsupported operator: ' .. op)\n" +
            "end\n" +
            "local result = {}\n" +
            "local ids = redis.call('ZRANGE', tableName, 0, -1)\n" +
            "for _, id in ipairs(ids) do\n" +
            "  local ok = true\n" +
            "  for i = 1, #fields do\n" +
            "    local v = redis.call('HGET', tableName .. ':' .. id, fields[i])\n" +
            "    if not v then v = '' end\n" +
            "    if not match(v, ops[i], args[i]) then ok = false break end\n" +
            "  end\n" +
            "  if ok then table.insert(result, id) end\n" +
            "end\n" +
            "return result\n";

    /**
     * getSortQuery 构建SORT查询
     *
     * @param key   需要排序的key
     * @param by    BY模式, 为null时按元素本身排序
     * @param sort  排序方式
     * @param start 跳过的记录数
     * @param count 返回记录数
     */
    public static SortQuery<String> getSortQuery(String key, String by, RedisConstant.Sort sort, int start, int count) {
        SortQueryBuilder<String> builder = SortQueryBuilder.sort(key);
        SortCriterion<String> criterion;
        // With nosort the order and alphabetical options are skipped, but the limit below still
        // applies.
        if (sort == RedisConstant.Sort.nosort) {
            criterion = builder.noSort();
        } else {
            // A null by sorts on the elements themselves.
            criterion = by == null ? builder : builder.by(by);
            // Alphabetical order compares as strings, so ascending puts "10" before "9".
            criterion = criterion.order(sort == RedisConstant.Sort.asc ? SortParameters.Order.ASC : SortParameters.Order.DESC).alphabetical(true);
        }
        // start is the offset and count the number of elements returned.
        return criterion.limit(start, count).build();
    }

    /**
     * createLuaScript 生成按字段条件过滤表数据的lua脚本
     *
     * @param tableName    表名
     * @param fieldList    字段列表
     * @param operatorList 与字段对应的操作(= > >= < <= != like in)
     * @param argslist     与字段对应的数据(in 对应列表)
     * <p>
     * return lua脚本, 执行结果为满足条件的id列表
     */
    public static String createLuaScript(String tableName, List<String> fieldList, List<String> operatorList, List<Object> argslist) {
        StringBuilder script = new StringBuilder();
        // fields, ops and args are parallel lists: entry i of each forms one condition. A
        // collection in args becomes a nested table, which the in operator iterates.
        script.append("local tableName = ").append(toLua(tableName)).append("\n");
        script.append("local fields = ").append(toLua(fieldList)).append("\n");
        script.append("local ops = ").append(toLua(operatorList)).append("\n");
        script.append("local args = ").append(toLua(argslist)).append("\n");
        // In the body, cmp compares as numbers when both sides parse as numbers and as strings
        // otherwise. A missing field counts as an empty string, like is a plain substring search,
        // and any other operator raises an error that aborts the script.
        script.append(SCRIPT_BODY);
        return script.toString();
    }

    /**
     * toLua 转为lua字面量: 集合为table, 其它为字符串(null为空字符串), 非字母数字字节以\ddd转义
     */
    private static String toLua(Object value) {
        StringBuilder sb = new StringBuilder();
        // Collections become Lua tables with a trailing comma after each item, which Lua accepts;
        // items are converted recursively.
        if (value instanceof Collection) {
            sb.append("{");
            for (Object item : (Collection<?>) value) {
                sb.append(toLua(item)).append(",");
            }
            return sb.append("}").toString();
        }
        sb.append("\"");
        // Non-collection values reach the script as strings, e.g. the number 5 becomes "5"; cmp
        // turns numeric strings back into numbers.
        for (byte b : String.valueOf(value == null ? "" : value).getBytes(StandardCharsets.UTF_8)) {
            if ((b >= '0' && b <= '9') || (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')) {
                sb.append((char) b);
            } else {
                // & 0xff turns the signed byte into 0..255. A space becomes \032, and é becomes
                // \195\169 from its two UTF-8 bytes. Always writing three digits keeps a following
                // digit from being read as part of the escape.
                sb.append(String.format("\\%03d", b & 0xff));
            }
        }
        return sb.append("\"").toString();
    }
}
