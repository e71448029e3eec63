/*
 * Holds the settings for reaching a Nacos server: address, user, password, namespace, group and an
 * ids string. The accessors, equals, hashCode and toString are written out by hand and follow one
 * field order. Any new field must therefore be added to all of them to keep equality and hashing
 * consistent.
 */
package app.mysql.explain.model;

/**
 * Lombok does not generate a method that already exists, so the explicit members below are the
 * ones in effect.
 */
@lombok.Data
public class NacosConfigModel {

    private String nacosAddr;

    private String nacosUser;

    private String nacosPwd;

    private String nacosNs;

    private String nacosGroup;

    private String nacosIds;

    public String getNacosAddr() {
        return nacosAddr;
    }

    public String getNacosUser() {
        return nacosUser;
    }

    public String getNacosPwd() {
        return nacosPwd;
    }

    public String getNacosNs() {
        return nacosNs;
    }

    public String getNacosGroup() {
        return nacosGroup;
    }

    public String getNacosIds() {
        return nacosIds;
    }

    public void setNacosAddr(final String nacosAddr) {
        this.nacosAddr = nacosAddr;
    }

    public void setNacosUser(final String nacosUser) {
        this.nacosUser = nacosUser;
    }

    public void setNacosPwd(final String nacosPwd) {
        this.nacosPwd = nacosPwd;
    }

    public void setNacosNs(final String nacosNs) {
        this.nacosNs = nacosNs;
    }

    public void setNacosGroup(final String nacosGroup) {
        this.nacosGroup = nacosGroup;
    }

    public void setNacosIds(final String nacosIds) {
        this.nacosIds = nacosIds;
    }

    /**
     * Compares all six fields in declaration order, treating two nulls as equal. Calling canEqual
     * on the other object keeps the check symmetric when a subclass overrides it.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NacosConfigModel)) {
            return false;
        }
        final NacosConfigModel other = (NacosConfigModel) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$nacosAddr = this.getNacosAddr();
        final Object other$nacosAddr = other.getNacosAddr();
        if (this$nacosAddr == null ? other$nacosAddr != null : !this$nacosAddr.equals(other$nacosAddr)) {
            return false;
        }
        final Object this$nacosUser = this.getNacosUser();
        final Object other$nacosUser = other.getNacosUser();
        if (this$nacosUser == null ? other$nacosUser != null : !this$nacosUser.equals(other$nacosUser)) {
            return false;
        }
        final Object this$nacosPwd = this.getNacosPwd();
        final Object other$nacosPwd = other.getNacosPwd();
        if (this$nacosPwd == null ? other$nacosPwd != null : !this$nacosPwd.equals(other$nacosPwd)) {
            return false;
        }
        final Object this$nacosNs = this.getNacosNs();
        final Object other$nacosNs = other.getNacosNs();
        if (this$nacosNs == null ? other$nacosNs != null : !this$nacosNs.equals(other$nacosNs)) {
            return false;
        }
        final Object this$nacosGroup = this.getNacosGroup();
        final Object other$nacosGroup = other.getNacosGroup();
        if (this$nacosGroup == null ? other$nacosGroup != null : !this$nacosGroup.equals(other$nacosGroup)) {
            return false;
        }
        final Object this$nacosIds = this.getNacosIds();
        final Object other$nacosIds = other.getNacosIds();
        if (this$nacosIds == null ? other$nacosIds != null : !this$nacosIds.equals(other$nacosIds)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state can override this to reject plain NacosConfigModel instances, so
     * that neither side reports equality.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof NacosConfigModel;
    }

    /**
     * Folds each field into result as result * 59 plus the field's hash, using 43 for null, and
     * lets int overflow wrap. With every field null, the steps give 102, 6061, 357642, 21100921
     * and 1244954382, and the last product wraps to 437864549.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $nacosAddr = this.getNacosAddr();
        result = result * PRIME + (($nacosAddr == null) ? 43 : $nacosAddr.hashCode());
        final Object $nacosUser = this.getNacosUser();
        result = result * PRIME + (($nacosUser == null) ? 43 : $nacosUser.hashCode());
        final Object $nacosPwd = this.getNacosPwd();
        result = result * PRIME + (($nacosPwd == null) ? 43 : $nacosPwd.hashCode());
        final Object $nacosNs = this.getNacosNs();
        result = result * PRIME + (($nacosNs == null) ? 43 : $nacosNs.hashCode());
        final Object $nacosGroup = this.getNacosGroup();
        result = result * PRIME + (($nacosGroup == null) ? 43 : $nacosGroup.hashCode());
        final Object $nacosIds = this.getNacosIds();
        result = result * PRIME + (($nacosIds == null) ? 43 : $nacosIds.hashCode());
        return result;
    }

    /**
     * Prints all six fields as they are, nacosPwd included, so the returned text carries the
     * password value wherever it is logged.
     */
    @Override
    public String toString() {
        return "NacosConfigModel(nacosAddr=" + this.getNacosAddr() + ", nacosUser=" + this.getNacosUser() + ", nacosPwd=" + this.getNacosPwd() + ", nacosNs=" + this.getNacosNs() + ", nacosGroup=" + this.getNacosGroup() + ", nacosIds=" + this.getNacosIds() + ")";
    }

}
