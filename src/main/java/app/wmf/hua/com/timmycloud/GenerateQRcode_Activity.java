/*
 * Builds a visitor pass as a QR code from Intent extras and lets the user share it as an image.
 * onCreate joins the card number, start and end times, open count and visitor name into a payload
 * prefixed with "TIMY". It then appends an MD5 digest of that payload followed by the device
 * serial and renders the result as a square bitmap the width of the screen. The bitmap is kept in
 * a field so the share button can store it in the media library and offer it through a chooser. On
 * Android M and above the screen also requests permissions and logs the answers.
 */
package app.wmf.hua.com.timmycloud;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.wmf.hua.com.utils.SecretUtils;

import google.zxing.encoding.EncodingHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 生成二维码，并分享
 */
public class GenerateQRcode_Activity extends BaseActivity {

    /**
     * Request code that ties the permission request to its case in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 0;

    private ImageView img;
    private EditText txt;
    private Button btn1;
    private Button btn2;
    private Button backBt;

    private Button shareBt;
    private TextView tvcName;
    private TextView tvviName;
    private TextView tveTimes;
    private TextView tvvaTime;
    /**
     * Set once in onCreate and read later by the share button.
     */
    private Bitmap qrcode_bitmap;

    /**
     * Math.random()*(max-min+1)+min lies in [1, 1000000000), so the int cast gives 1 to 999999999,
     * and %010d left-pads the result to ten digits; e.g. 42 becomes "0000000042".
     */
    private String generateCardNumber() {

        int max=999999999;
        int min=1;
        //十亿以内的随机数
        return String.format("%010d",(int)(Math.random()*(max-min+1)+min));
    }

    private String getNowTimwer() {

        // Local-time stamp of fourteen digits in year, month, day, hour, minute, second order.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        img = (ImageView) this.findViewById(R.id.img);
        tvcName = (TextView)this.findViewById(R.id.companyInfo);
        tveTimes = (TextView)this.findViewById(R.id.effTimes);
        tvvaTime = (TextView)this.findViewById(R.id.validtimes);

        shareBt = (Button)findViewById(R.id.shareBt);
        backBt = (Button) findViewById(R.id.back);

        tvviName = (TextView)findViewById(R.id.visitor_name);

        Intent intent = getIntent();
        String visitorName = intent.getStringExtra("visitorName");
        String validStart = intent.getStringExtra("validtimeStart");
        String validEnd = intent.getStringExtra("validtime");
        String deviceSerial = intent.getStringExtra("deviceSerial");
        String openTimes = intent.getStringExtra("validvalus");
        String companyName = intent.getStringExtra("companyName");
        String validPeriod = intent.getStringExtra("vatime2");
        String cardNum = intent.getStringExtra("cardNum");

        // substring(2,12) keeps characters 2 to 11, so both extras must be present and at least 12
        // characters long or this throws. For a yyyyMMddHHmmss value it drops the century digits
        // and the seconds, leaving yyMMddHHmm.
        String endtime = validEnd.substring(2,12 );
        String starttime = validStart.substring(2, 12);
        Log.i("当前时间", "当前时间" + cardNum);
        // The field order and the literal pieces "01" and "0" are part of the encoded text, so
        // changing any piece changes both the payload and its digest.
        String result = "TIMY" + cardNum + "01" + starttime + endtime + "0" + openTimes + visitorName;
        String keyStr = deviceSerial;
        Log.i("二维码参数", result);
        // The device serial is only mixed into the digest and never appears in the encoded text.
        String msgauth = SecretUtils.md5(result + keyStr);
        String strserial = result+msgauth;
        Log.i("二维码参数", "gdggdhhdh" + strserial);


        WindowManager manager = this.getWindowManager();

        Display display = manager.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        Log.i("二维码参数", strserial.trim());
        // Width is passed for both sides, giving a square code that spans the screen width; the
        // screen height is not used.
        qrcode_bitmap = EncodingHandler.createQRCode(strserial.trim(), width, width,
                null);



        img.setImageBitmap(qrcode_bitmap );
        tvcName.setText(companyName);
        tveTimes.setText(openTimes + " " + getResources().getString(R.string.open_times));
        tvvaTime.setText(getResources().getString(R.string.valid_period) + ": " + validPeriod);
        tvviName.setText(getResources().getString(R.string.visitor_name) + ": " + visitorName);


        /**
         * 在Android M版本(API23)之前，或者没有使用targetSdk23以上的编译条件时，
         * APP只要在AndroidManifest.xml里面声明使用权限即可获取授权。然而到了Android M版本后，
         * 所有权限都是关闭状态，需要动态申请其权限。
         */
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<String>();

            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // A request is made whenever at least one of the two checks failed, and the outcome
            // arrives in onRequestPermissionsResult.
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
            }
        }

        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(GenerateQRcode_Activity.this, Home_QRcode_add.class);
                startActivity(intent);
                GenerateQRcode_Activity.this.finish();
            }
        });


        shareBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareImg( qrcode_bitmap);
            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_PERMISSION:
                // grantResults runs parallel to permissions, so index i gives the outcome for
                // permissions[i]. The outcomes are only logged and nothing else reacts to them.
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        System.out.println("Permissions --> Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        System.out.println("Permissions --> Permission Denied: " + permissions[i]);
                    }

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 将二维码图片存入媒体库后分享
     */
    private void shareImg( Bitmap  bitmap){
        // insertImage returns null when the image could not be stored, and then nothing is shared.
        String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // EXTRA_STREAM carries the media-store Uri, and the chooser lets the user pick the
        // receiving app.
        startActivity(Intent.createChooser(shareIntent, "分享"));
    }



    // 监听返回键，返回添加二维码页
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Only the first back event of a held key triggers; returning true suppresses the default
        // back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            startActivity(new Intent(GenerateQRcode_Activity.this, Home_QRcode_add.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
