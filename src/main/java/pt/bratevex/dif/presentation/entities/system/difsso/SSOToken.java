/*
 * A single sign-on token: its id, the stage and user it is bound to, and its creation time. Expiry
 * is computed on demand from the configured retention period.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import java.util.Date;

public class SSOToken {

    private String id;

    private String stageID;

    private Date   tokenGenerationDate;

    private String userID;




    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }


    public String getStageID() {
        return stageID;
    }


    public void setStageID(String stageID) {
        this.stageID = stageID;
    }


    public Date getTokenGenerationDate() {
        return tokenGenerationDate;
    }


    public void setTokenGenerationDate(Date tokenGenerationDate) {
        this.tokenGenerationDate = tokenGenerationDate;
    }


    public String getUserID() {
        return userID;
    }


    public void setUserID(String userID) {
        this.userID = userID;
    }


    /**
     * Expired only when elapsed time strictly exceeds the retention period. With retention 10, a
     * token aged 10000 ms is still valid and one aged 10001 ms is expired. Throws if the
     * generation date is unset or the configuration cannot be read.
     */
    public boolean isExpired() throws Exception {
        return (new Date().getTime() - getTokenGenerationDate().getTime()) > (SSOSecurityConfiguration.getInstance().getTokenRetentionPeriod() * 1000);
    }
}
