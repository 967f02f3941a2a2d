// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class HonorAccountConfig {
    private String currentHuid;
    private String account;
    private int accountJudgmentStatus;

    public HonorAccountConfig() {
    }

    public String getCurrentHuid() {
        return currentHuid;
    }

    public void setCurrentHuid(String currentHuid) {
        this.currentHuid = currentHuid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getAccountJudgmentStatus() {
        return accountJudgmentStatus;
    }

    public void setAccountJudgmentStatus(int accountJudgmentStatus) {
        this.accountJudgmentStatus = accountJudgmentStatus;
    }
}
