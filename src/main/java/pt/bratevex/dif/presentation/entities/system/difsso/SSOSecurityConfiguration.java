/*
 * Binds the dif2 Security/SSO configuration section to a lazily loaded singleton. It holds the
 * on/off switch, the server IP whitelist, the partner host whitelist and the token retention
 * period. The SSO stage, the token manager and token expiry all read it through getInstance.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("dif2")
@ConfigSectionID("Security/SSO")
@ConfigVirtualPathForNode("dif2/Security/SSO")
public class SSOSecurityConfiguration {

    /**
     * Stays null after a failed read, so the next getInstance call retries.
     */
    private static SSOSecurityConfiguration instance;




    /**
     * Not synchronized. On a read failure it prints the stack trace and returns null instead of
     * throwing.
     */
    @ConfigIgnore
    public static SSOSecurityConfiguration getInstance() throws Exception {

        if (instance == null) {

            try {
                instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(SSOSecurityConfiguration.class);

            } catch (Exception e) {
                e.printStackTrace();
                instance = null;
            }
        }

        return instance;
    }


    /**
     * The declared default is "false". When this is false, execute and processSSORequest refuse
     * all work.
     */
    private Boolean active;

    private String  partnerServerWhiteList;

    /**
     * Comma-separated IPs allowed to request tokens. When blank, SSORequestReceiver accepts only
     * this machine's own addresses.
     */
    private String  serverIPWhiteList;

    private Long    tokenRetentionPeriod;




    @ConfigDefault("false")
    public Boolean getActive() {
        return active;
    }


    public void setActive(Boolean active) {
        this.active = active;
    }


    /**
     * The comma separated hosts (host or host:port) that users may request a single sign-on to.
     * Blank means none.
     */
    public String getPartnerServerWhiteList() {
        return partnerServerWhiteList;
    }


    public void setPartnerServerWhiteList(String partnerServerWhiteList) {
        this.partnerServerWhiteList = partnerServerWhiteList;
    }


    public String getServerIPWhiteList() {
        return serverIPWhiteList;
    }


    public void setServerIPWhiteList(String serverIPWhiteList) {
        this.serverIPWhiteList = serverIPWhiteList;
    }


    /**
     * Measured in seconds, and callers multiply it by 1000. The declared default of 10 gives
     * tokens a 10-second life.
     */
    @ConfigDefault("10")
    public Long getTokenRetentionPeriod() {
        return tokenRetentionPeriod;
    }


    public void setTokenRetentionPeriod(Long tokenRetentionPeriod) {
        this.tokenRetentionPeriod = tokenRetentionPeriod;
    }
}
