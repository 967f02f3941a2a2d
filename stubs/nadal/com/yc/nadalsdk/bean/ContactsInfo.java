// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class ContactsInfo {
    private String name;
    private String phone;
    private String pinYin;

    public ContactsInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }
}
