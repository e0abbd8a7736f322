/*
 * Shows one contact's details from a JSON string passed in the launching Intent under the key
 * "beanString". onCreate reads the extra, binds the six text views and the back button, then
 * parses the JSON into those views. That order matters because parsing needs both the string and
 * the views. Back, by button or key, just closes the screen.
 */
package app.wmf.hua.com.timmycloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;

import org.json.JSONObject;

public class Address_User_Details extends BaseActivity {

    private TextView tvName;
    private TextView tvDepartment;
    private TextView tvMobile;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvAddress;
    private Button btBack;

    /**
     * Raw JSON text from the Intent; it is null when the extra is absent, and then parsing fails
     * and the views keep their layout text.
     */
    private String beanString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_user_details);

        //修改系统状态栏
        SystemStyleUtils.setStatusBarColor(Address_User_Details.this, R.color.black);

        lnitParam();
        initView();
        initControl();

        LogUtils.LogI( beanString);
    }

    private void lnitParam(){

        Intent intent = getIntent();
        beanString = intent.getStringExtra("beanString");
    }

    private void initView() {

        btBack = (Button)findViewById(R.id.back);

        tvName = (TextView)findViewById(R.id.name);
        tvDepartment = (TextView)findViewById(R.id.department);
        tvMobile = (TextView)findViewById(R.id.mobile);
        tvEmail = (TextView)findViewById(R.id.email);
        tvPhone = (TextView)findViewById(R.id.phone);
        tvAddress = (TextView)findViewById(R.id.address);
    }

    private void initControl() {

       btBack.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Address_User_Details.this.finish();
           }
       });

        // getString throws on the first missing key, so fields fill in order until then. Without
        // "mobile", for example, name and department show while mobile, email, phone and address
        // keep their layout values.
        try {
            JSONObject json = new JSONObject(beanString);
            tvName.setText(json.getString("username"));
            tvDepartment.setText(json.getString("departmentName"));
            tvMobile.setText(json.getString("mobile"));
            tvEmail.setText(json.getString("email"));
            tvPhone.setText(json.getString("phone"));
            tvAddress.setText(json.getString("address"));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // A repeat count of 0 reacts only to the first back event of a held key; returning true
        // stops the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
