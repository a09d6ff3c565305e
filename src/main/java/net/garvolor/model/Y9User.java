/*
 * Holds one signed-in user's identity, tenant and contact details as mutable properties, each with
 * a getter and setter that store or return the value exactly as given, with no validation,
 * trimming or defaults. All fields start as null, including the one Integer. It implements
 * Serializable so a container can write it out with the session that holds it, which works because
 * every field is a String or an Integer.
 */
package net.garvolor.model;

import java.io.Serializable;

/**
 * The signed-in user that Y9SsoCommonFilter builds from the CAS attributes and keeps in the session.
 */
public class Y9User implements Serializable {
    private String id;
    private String tenantID;
    private String tenantName;
    private String tenantLoginName;
    private String personID;
    private String loginName;
    /**
     * CAID and IDNum below start with capitals, so their accessors are getCAID and getIDNum, and
     * JavaBeans introspection keeps the property names CAID and IDNum rather than lower-casing the
     * first letter; renaming one of these fields does not rename its accessors.
     */
    private String CAID;
    private String email;
    private String mobile;
    private String dn;
    private String guidPath;
    /**
     * sex is an Integer, not an int, so an unset value reads as null, and a caller that unboxes
     * it, as in arithmetic or a switch, gets a NullPointerException.
     */
    private Integer sex;
    private String name;
    private String parentID;
    private String IDNum;
    private String avator;
    private String personType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getTenantLoginName() {
        return tenantLoginName;
    }

    public void setTenantLoginName(String tenantLoginName) {
        this.tenantLoginName = tenantLoginName;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getCAID() {
        return CAID;
    }

    public void setCAID(String CAID) {
        this.CAID = CAID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getGuidPath() {
        return guidPath;
    }

    public void setGuidPath(String guidPath) {
        this.guidPath = guidPath;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getIDNum() {
        return IDNum;
    }

    public void setIDNum(String IDNum) {
        this.IDNum = IDNum;
    }

    public String getAvator() {
        return avator;
    }

    public void setAvator(String avator) {
        this.avator = avator;
    }

    public String getPersonType() {
        return personType;
    }

    public void setPersonType(String personType) {
        this.personType = personType;
    }
}
