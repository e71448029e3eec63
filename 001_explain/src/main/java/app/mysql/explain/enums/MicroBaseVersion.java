/*
 * Lists the known release versions, each with an id, a memo and a registry type. A constant can be
 * looked up by id plus type, or by memo alone. Both lookups scan values() in declaration order and
 * throw IllegalArgumentException when nothing matches.
 */
package app.mysql.explain.enums;

public enum  MicroBaseVersion {
    Version3140eureka("3.1.4.0","3.1.4.0-eureka","eureka"),
    Version3140nacos("3.1.4.0","3.1.4.0-nacos","nacos"),
    Version3150("3.1.5.0-SNAPSHOT", "3.1.5.0-SNAPSHOT", "nacos"),
    Version3160("3.1.6.0-SNAPSHOT", "3.1.6.0-SNAPSHOT", "nacos"),
    ;

    /**
     * The fields are public and also have setters, so a change made through either one alters the
     * single shared constant for every caller.
     */
    public String versionId;
    public String versionMemo;
    public String type;

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersionMemo() {
        return versionMemo;
    }

    public void setVersionMemo(String versionMemo) {
        this.versionMemo = versionMemo;
    }

    MicroBaseVersion(String versionId, String versionMemo, String type) {
        this.versionId = versionId;
        this.versionMemo = versionMemo;
        this.type = type;
    }

    public static MicroBaseVersion getByVersionId(String versionId,String type) {
        for (MicroBaseVersion version : MicroBaseVersion.values()) {
            if (version.getVersionId().equals(versionId) && version.getType().equals(type)) {
                return version;
            }
        }
        throw new IllegalArgumentException("No element matches versionId" + versionId+",type"+type);
    }

    /**
     * The memo differs in each of the four constants, so the first match is the only one. A null
     * memo matches nothing and throws.
     */
    public static MicroBaseVersion getByVersionMemo(String versionMemo) {
        for (MicroBaseVersion version : MicroBaseVersion.values()) {
            if (version.getVersionMemo().equals(versionMemo)) {
                return version;
            }
        }
        throw new IllegalArgumentException("No element matches versionMemo" + versionMemo);
    }
}
