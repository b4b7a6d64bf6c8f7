/*
 * Base for instruments that carry a name, a type and a slash-separated path, plus the builder that
 * supplies the service name and version. The constructor trims and parses the path once. A path
 * with a {…} placeholder becomes a template: its fixed pieces and placeholder count are stored so
 * that compositePath can later splice in caller values. Any other path is kept and, by default,
 * rearranged by adjustPath, with the given form kept as oldPath. Subclasses produce their records
 * through getReportMetricsData, and MetricsData copies oldPath and pathKey from the instrument
 * when it is built.
 */
package com.duowan.sysop.hawk.metrics.client;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MeasuringInstrument represent the instrument with index, the index path, the
 * index tree without value, also called schema, it could constant or variable
 * during metrics runtime, depend on the metrics instrument api the metrics
 * provided.
 * 
 * <h2>Index Naming</h2>
 * Given name string should meet namerule refer to namevarifiler, and depends
 * on metrics instrument api.
 * 
 * <h2>Path Template</h2>
 * A path containing {...} placeholders is a template; the placeholders are
 * filled by the values passed to compositePath.
 * 
 */
public abstract class MeasuringInstrument {
    private static Logger log = LoggerFactory
            .getLogger(MeasuringInstrument.class);

    protected String name;
    protected String pathTemplate;
    protected String path;
    
    /**
     * Holds the path as given before adjustPath rearranged it. It stays null for template paths or
     * when adjust is false, unless setOldPath is called.
     */
    protected String oldPath;
    protected String pathKey;

    protected boolean isTemplate = false;// path是否是模板
    
    protected boolean hasHeadPlaceHolder = false;//是否有开头占位符
    protected boolean hasTailPlaceHolder = false;// 是否有结尾占位符
    /**
     * The number of gaps between fixed pieces, plus one each for a leading and a trailing
     * placeholder; compositePath requires exactly this many values.
     */
    protected int numOfPathPlaceHolder = 0;// path模板占位符数目
    // 模板中占位符之间的固定字符串
    String[] pathParts = new String[0];

    protected InstrumentTypeEnum instrumentType;

    
    /**
     * Each thread sees its own array of placeholder values.
     */
    protected ThreadLocal<String[]> pathParams = new ThreadLocal<String[]>();// 模板占位符的替代值

    protected final MetricsBuilder builder;

    public abstract List<MetricsData> getReportMetricsData(long timeStamp,
            short period);

    protected MeasuringInstrument(String path, String name,
            InstrumentTypeEnum instrumentType, MetricsBuilder builder) {
        this(path, name, instrumentType, builder, true);
    }

    protected MeasuringInstrument(String path, String name,
            InstrumentTypeEnum instrumentType, MetricsBuilder builder,
            boolean adjust) {
        // A null or blank path is logged and rejected with IllegalArgumentException before any
        // field is set.
        if (path == null || path.trim().isEmpty()) {
            log.error("the path is null or blank!");
            throw new IllegalArgumentException("the path is null or blank!");
        }

        path = path.trim();
        this.parsePathTemplate(path);

        // For a template, path and oldPath stay null and only pathTemplate keeps the text;
        // concrete paths come from compositePath.
        if (!isTemplate) {
            this.path = path;

            // With adjust, "svc/api/latency" is kept as oldPath and path becomes
            // "latency/svc/api".
            if (adjust) {
                this.oldPath = path;
                this.path = adjustPath(path);
            }
        }

        this.pathTemplate = path;
        this.name = name;
        this.instrumentType = instrumentType;
        this.builder = builder;
    }

    private void parsePathTemplate(String path) {
        int pos1 = path.indexOf("{");
        int pos2 = path.indexOf("}");
        // Only the first "{" and the first "}" decide whether the path is a template; if either is
        // missing or "}" comes first, isTemplate stays false.
        if (pos1 == -1 || pos2 == -1 || pos1 > pos2) {
            // 不是path模板
            return;
        }

        isTemplate = true;

        String tempPath = path;
        String[] parts;
        // String.split drops trailing empty strings, so a "/" is appended to keep the last fixed
        // piece, and the final element (just that "/") is removed. For "a/{x}/b/{y}" the parts
        // become ["a/", "/b/"].
        if (tempPath.endsWith("}")) {
            tempPath = new StringBuilder(tempPath).append("/").toString();
            String[] rawParts = tempPath.split("\\{[^}]*\\}");
            parts = new String[rawParts.length - 1];
            System.arraycopy(rawParts, 0, parts, 0, rawParts.length - 1);
        } else {
            parts = tempPath.split("\\{[^}]*\\}");
        }

        // 去掉开头的空串
        if (parts.length > 0 && parts[0].isEmpty()) {
            // A leading placeholder yields an empty first element; it is dropped here and counted
            // through hasHeadPlaceHolder instead.
            this.pathParts = new String[parts.length - 1];
            System.arraycopy(parts, 1, this.pathParts, 0, parts.length - 1);
        } else {
            this.pathParts = parts;
        }

        if (!isTemplate) {
            return;
        }
        // Traced for "a/{x}/b/{y}": two parts give one inner placeholder, there is no head, and
        // the trailing "}" adds one, for a count of 2.
        if (this.pathParts.length > 1) {
            numOfPathPlaceHolder += (this.pathParts.length - 1);
        }

        if (path.charAt(0) == '{') {
            this.hasHeadPlaceHolder = true;
            this.numOfPathPlaceHolder += 1;
        }

        if (path.endsWith("}") && this.pathParts.length > 0) {
            this.hasTailPlaceHolder = true;
            this.numOfPathPlaceHolder += 1;
        }
    }

    String adjustPath(String path) {
        System.out.println(path);
        // Paths under "rcode/" are left alone. Otherwise the last segment moves to the front and a
        // leading "/" is dropped: "/a/b" becomes "b/a", "/c" becomes "c/", and a path with no "/"
        // is unchanged.
        if (path.startsWith("rcode/")) {
            return path;
        } else {
            int lastIdx = path.lastIndexOf('/');
            if (lastIdx >= 0) {
                int start = path.charAt(0) == '/' ? 1 : 0;
                path = path.substring(lastIdx + 1) + '/'
                        + (start >= lastIdx ? "" : path.substring(start, lastIdx));
            }
        }
        return path;
    }

    public short getType() {
        return this.instrumentType.getType();
    }

    /**
     * 
     * @param pathTemplateParams
     * @return 下标为0的返回值是由占位符扩展而成的路径 下标为1的返回值是第一个跟在路径片段后的占位符对应的值，没有则为name
     */
    protected String[] compositePath(String[] pathTemplateParams) {
        // The values must match numOfPathPlaceHolder exactly and are used in order: the head value
        // first, then one after each fixed piece until they run out.
        if (pathTemplateParams == null
                || pathTemplateParams.length != numOfPathPlaceHolder) {
            log.error("pathTemplateParams is null or pathTemplateParams.length !="
                    + numOfPathPlaceHolder);
            throw new IllegalArgumentException(
                    "pathTemplateParams is null or pathTemplateParams.length !="
                            + numOfPathPlaceHolder);
        }
        String name = null;
        StringBuffer pathBuf = new StringBuffer();
        int i = 0;

        if (this.hasHeadPlaceHolder) {
            pathBuf.append(pathTemplateParams[i++]);
        }

        // With pathParts ["a/", "/b/"] and values ["p", "q"], the result is "a/p/b/q" with name
        // "p". For "{x}/b" the only value is used as the head, so the name falls back to the
        // instrument name.
        for (String part : this.pathParts) {
            pathBuf.append(part);
            if (i < this.numOfPathPlaceHolder) {
                if (name == null) {// 记录第一个
                    name = pathTemplateParams[i];
                }
                pathBuf.append(pathTemplateParams[i++]);
            }
        }

        if (name == null)// 无占位符
        {
            name = this.name;
        }

        return new String[] { pathBuf.toString(), name };
    }

    /** Get name of instrument. */
    public String getName() {

        return name;
    }

    /** Get path of instrument. */
    public String getPath() {

        return path;
    }

    /** Get service name of the builder. */
    public String getServiceName() {

        return builder.getServiceName();
    }

    /** Get service version of the builder. */
    public String getServiceVer() {

        return builder.getServiceVer();
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    /**
     * Set only through setPathKey; MetricsData copies it at construction and turns null into an
     * empty string.
     */
    public String getPathKey() {
        return pathKey;
    }

    public void setPathKey(String pathKey) {
        this.pathKey = pathKey;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("path:").append(path);
        sb.append(",oldpath:").append(oldPath);
        sb.append(",name:").append(name);
        return sb.toString();
    }
}
