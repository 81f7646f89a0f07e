/*
 * Value object pairing a type code with a module code, with equality and hashing over both fields
 * so that two instances holding the same pair compare equal. Both setters turn null into 0.
 */
package com.mibetro.midrive.base.model;

public class DeviceType {
    Integer type;
    Integer module;
    public Integer getType() {
        return type;
    }
    public void setType(Integer type) {
        // A null argument is stored as 0, so a value set through this setter equals one set to an
        // explicit 0.
        if(type==null)
            type=0;
        this.type= type;
    }
    public Integer getModule() {
        return module;
    }
    public void setModule(Integer module) {
        if(module==null)
            module=0;
        this.module = module;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-based combination: with type 2 and module 3 the result is (31*1+2)*31+3 =
        // 1026.
        result = prime * result
                + type;
        result = prime * result
                + module;
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DeviceType))
            return false;
        DeviceType other = (DeviceType) obj;
        if (!type.equals(other.type))
            return false;
        if (!module.equals(other.module))
            return false;
        return true;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer("DeviceType::{");
        sb.append("type=").append(this.type).append(",");
        sb.append("module=").append(this.module);
        return sb.append("}").toString();
    }
}
