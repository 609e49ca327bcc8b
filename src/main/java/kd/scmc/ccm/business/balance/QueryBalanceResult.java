/*
 * Plain mutable holder that pairs a scheme id and a dimension value with a quota and a balance.
 * Every field starts null, and each setter stores its argument without checks.
 */
package kd.scmc.ccm.business.balance;

import java.math.BigDecimal;

/**
 * 信用档案的额度和余额。
 */
public class QueryBalanceResult {
    private Long schemeId;
    private String dimensionValue;
    private BigDecimal quota;
    /**
     * Kept apart from quota, and nothing here derives one value from the other.
     */
    private BigDecimal balance;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void setQuota(BigDecimal quota) {
        this.quota = quota;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
