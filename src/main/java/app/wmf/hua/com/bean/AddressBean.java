package app.wmf.hua.com.bean;

import app.wmf.hua.com.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A staff member of the address book. Its toString() is the JSON text that AddressTreeAdapter and
 * Address_User_Details parse.
 */
public class AddressBean {
    private String username;
    private String departmentName;
    private String mobile;
    private String email;
    private String phone;
    private String address;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * A JSON object of username, departmentName, mobile, email, phone and address. A field that was
     * never set is left out, as org.json drops null values.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("departmentName", departmentName);
            json.put("mobile", mobile);
            json.put("email", email);
            json.put("phone", phone);
            json.put("address", address);
        } catch (JSONException e) {
            LogUtils.LogE("AddressBean JSONException:" + e.getMessage());
        }
        return json.toString();
    }
}
