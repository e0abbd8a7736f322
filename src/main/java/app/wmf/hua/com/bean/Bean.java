/*
 * Holds one process-wide set of session values: server address, login name and password, user and
 * device ids, the login token, position, battery and network readings, and permission flags. The
 * single instance is created when the class loads, and the private constructor makes getInstance
 * the only way to reach it. The fields are plain and unsynchronized, so whichever thread calls a
 * setter last decides the value every reader sees. A static server URL and a fixed array of five
 * category labels sit beside the instance state.
 */
package app.wmf.hua.com.bean;

public class Bean
{
    /**
     * Starts as an empty string until something assigns it.
     */
    public static String ServerURL="";
    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static Bean myBean=new Bean();
    public static String[] TypeName={"请假","出差","休假","加班","补签"};

    public static Bean getInstance()
    {
        return myBean;
    }
    private Bean() { }

    /**
     * Address_Activity prefixes this value to API paths, so it must include scheme and host.
     */
    private String ServiceIP;

    public String getServiceIP() {
        return ServiceIP;
    }
    public void setServiceIP(String serviceIP){ServiceIP=serviceIP;}


    private boolean NetWorkState;

    public boolean isNetWorkState() {
        return NetWorkState;
    }

    public void setNetWorkState(boolean netWorkState) {
        NetWorkState = netWorkState;
    }


    private long Battery;

    public long getBattery() {
        return Battery;
    }

    public void setBattery(long battery) {
        Battery=battery;
    }

    private String LoginName;

    public String getLoginName() {
        return LoginName;
    }

    public void setLoginName(String loginName) {
        LoginName = loginName;
    }

    private String LoginPassword;

    public String getLoginPassword() {
        return LoginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        LoginPassword = loginPassword;
    }

    private long UserID;//用户ID

    public long getUserID() {
        return UserID;
    }

    public void setUserID(long userID) {
        UserID=userID;
    }

    private String UserName;//用户名

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName=userName;
    }

    private String DeviceCode;//设备标识码

    public String getDeviceCode() {
        return DeviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        DeviceCode=deviceCode;
    }

    /**
     * Sent with each request made in Address_Activity.
     */
    private String token;//登录令牌

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private long positionId;

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    private String positionName;

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    /**
     * When false, Address_Activity skips loading the contact tree altogether.
     */
    private boolean showContact;//是否显示通讯录

    public boolean isShowContact() {
        return showContact;
    }

    public void setShowContact(boolean showContact) {
        this.showContact = showContact;
    }

    /**
     * When false, Address_Activity hides its manage and statistics buttons.
     */
    private boolean senior;//是否显示管理和统计

    public boolean isSenior() {
        return senior;
    }

    public void setSenior(boolean senior) {
        this.senior = senior;
    }

    private boolean doorPerm;

    public boolean isDoorPerm() {
        return doorPerm;
    }

    public void setDoorPerm(boolean doorPerm) {
        this.doorPerm = doorPerm;
    }
}
