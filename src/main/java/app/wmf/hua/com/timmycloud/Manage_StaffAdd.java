/*
 * Adds a staff member on an Android screen by checking the entered fields with the server and then
 * posting them, with an optional camera photo, in a single request. On start it loads the
 * department list into a spinner, and a camera shot is scaled and turned into a Base64 JPEG.
 * Clicking upload checks the name on the main thread and starts two server checks, for the staff
 * code and the enroll id, on background threads. Each background thread reports back through one
 * Handler using message codes 1 to 6. The three boolean flags shared between the click handler and
 * the Handler decide when the final upload thread starts. Results appear in a toast or in a dialog
 * whose button returns to Manage_Activity.
 */
package app.wmf.hua.com.timmycloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.ImageScale;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.android.codec.binary.Base64;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Manage_StaffAdd extends BaseActivity {
    //控件
   private TextView nameTips,staffCodeTips,userIdTips;
   private Button back,upload;
   private ImageView photo;
   private Spinner spDepartment;
   private EditText userId,staffCode,staffName;
   private Integer enrollId;
   /**
    * Id of the chosen department, as a string. It stays null until the department list loads and
    * is sent with the upload exactly as it stands.
    */
   private String departmentId;
   private ProgressDialog progressDialog;
   private ArrayAdapter<String> adapterDepartment;
   private String staffNumber;
   /**
    * Base64 JPEG of the latest captured photo, or null if no photo was taken. The upload sends it
    * either way, and message 4 uses it to choose the dialog text.
    */
   private String photoBase64;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                //提交中
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                //失败
                cancleProgressDialog();
                ToastUtils.showMessage(Manage_StaffAdd.this, (String) msg.obj);

            }
            if (msg.what == 3) {
                //加载部门数据成功
                cancleProgressDialog();
                adapterDepartment.notifyDataSetChanged();
            }
            // Each check sends 6 with its tip view and sets only its own flag. Once the name and
            // both checks have passed, the upload starts.
            if(msg.what==6){
                ((TextView) msg.obj).setText(getResources().getString(R.string.pass));
                // The tip view is compared by reference. Any view other than staffCodeTips, which
                // in practice is userIdTips, marks the enroll id as passed.
                if (msg.obj == staffCodeTips) {
                    validStaffcode = true;
                } else {
                    validStaffUserId = true;
                }
                // validName is set inside the click handler, before that handler returns. Both 6
                // messages can only be handled after it returns, so validName is already current
                // when they are checked. Only the second of the two 6 messages can find all three
                // flags true.
                if (validName && validStaffcode && validStaffUserId) {
                    uplaodDate();
                }
            }
            if(msg.what==4){
                //上传照片成功
                cancleProgressDialog();
                // A null photo still counts as an upload success, but the dialog text changes. For
                // example, with no picture taken, tipsPhoto is shown instead of tipsadd_success.
                if (photoBase64!=null){
                    showStaffProgressDialog(getResources().getString(R.string.tipsadd_success));
                }else {
                    showStaffProgressDialog(getResources().getString(R.string.tipsPhoto));
                }
            }
            // Also sent by validStaffCode and validStaffEnrollId, with their tip view, when the
            // server reports the value as already used (result 200), so the same failure dialog
            // appears in that case too.
            if(msg.what==5){
                // msg.obj is null when uplaodDate sends an empty 5. In that case the tip views are
                // left unchanged.
                if (msg.obj != null) {
                    ((TextView) msg.obj).setText(getResources().getString(R.string.userId_tips));
                }
                //上传照片失败
                cancleProgressDialog();
                showStaffProgressDialog(getResources().getString(R.string.tipsadd_fail));

            }
        }
    };

    //返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key is handled. It opens Home_Activity with a
        // slide animation, while the on-screen back button opens Manage_Activity. Returning true
        // consumes the key, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {
            Intent intent = new Intent(Manage_StaffAdd.this,Home_Activity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//返回动画
            finish();//结束
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    //部门名称
    private List<String> listDepartment = new ArrayList<String>();
    //全局变量
    List<String> mPermissionList = new ArrayList<>();   // 用于获取权限
    /**
     * The camera permission is for taking the photo. Write access to external storage is for the
     * image file that takePhoto creates under the public Pictures folder.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    //部门数据
    private List<Map<String,Object>> mapsDepartment = new ArrayList<Map<String,Object>>();
    /**
     * Shared instance that supplies the server address and the token for every request made here.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * The three flags are set to false at creation and only ever assigned true or false, so
     * unboxing them in message 6 never meets null.
     */
    private Boolean validStaffUserId = false;
    private Boolean validStaffcode = false;
    private Boolean validName = false;

    private static final int PERMISSION_REQUEST = 1;    // 权限请求
    /**
     * Set by takePhoto and handed to the camera as its output target. onActivityResult then reads
     * the picture back from this same Uri.
     */
    private Uri uri = null;
    private File file = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The permission request is only sent here. onCreate continues without waiting for the
        // user's answer.
        checkPermission();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_add_staff);
        SystemStyleUtils.setStatusBarColor(Manage_StaffAdd.this, R.color.black);
        initView();//初始化控件
        // The loader thread starts before initSpinner creates the adapter. Message 3 can only be
        // handled after onCreate returns, so adapterDepartment exists by the time message 3 uses
        // it.
        getDepartmentList();
        initSpinner();
        initControl();//控件点击事件
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The answer to this screen's own request is not acted upon. The photo button tries
            // the camera whatever the user chose.
            case PERMISSION_REQUEST:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //检查授权
    private void checkPermission() {
        // Only the missing permissions are requested. If all are already granted, no system dialog
        // appears.
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), PERMISSION_REQUEST);
        }
    }

    /**
     * Calling this with no dialog, or with one already closed, does nothing. Clearing the
     * reference keeps a later call from cancelling the same dialog twice.
     */
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Each call builds a new dialog and stores it in progressDialog, which cancleProgressDialog
     * later closes.
     */
    private void showProgressDialog(String msg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves key handling to the dialog itself, so the back key can
                // still cancel it. Only touches outside the dialog are blocked.
                return false;
            }
        });
        progressDialog.show();
    }

    //获取部门
    private void getDepartmentList() {
        // The request runs off the main thread. Views and adapter lists are changed only through
        // the Handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    //接收部门
                    String strResult = HttpUtils.HttpGet(myBean.getServiceIP()+ "/api/v1/departments", myBean.getToken());
                    LogUtils.LogI(strResult);
                    //解析数据
                    JSONObject jsonObject = new JSONObject(strResult);
                    // getInt and getString throw if a key is missing. That sends control to the
                    // catch block, which shows a toast instead of filling the list.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    //如果部门接收成功
                        if (result == 200) {
                            //解析JSONArray
                            JSONArray array = new JSONArray(data);
                            for (int i = 0; i < array.length(); i++) {
                                //转化为JSONObject
                                JSONObject subObject = array.getJSONObject(i);
                                int id = subObject.getInt("id");
                                String name = subObject.getString("name");
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", id);
                                map.put("name", name);
                                // mapsDepartment and listDepartment are appended in the same
                                // order, so a spinner position indexes both. listDepartment is the
                                // adapter's backing list, so both are appended on the main thread,
                                // and items appear only after message 3 calls notifyDataSetChanged.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapsDepartment.add(map);
                                        listDepartment.add(name);
                                    }
                                });
                                // The first department's id is preset so an upload works even if
                                // the spinner never reports a selection. For example, with
                                // departments [{id:7},{id:9}], departmentId becomes "7".
                                if (i == 0) {
                                    departmentId = Integer.toString(id);
                                }
                            }
                        }
                    // Message 3 is queued after every Runnable posted in the loop, and the queue
                    // runs in order, so both lists are complete before notifyDataSetChanged runs.
                    // It is also sent when result is not 200, which closes the dialog and leaves
                    // the spinner empty.
                    handler.sendEmptyMessage(3);
                } catch (Exception e) {
                    // Any failure, whether network or parsing, closes the loading dialog through
                    // message 2 and shows login_tips_8.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE(e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @SuppressLint("WrongViewCast")
    private void initView() {
        back = (Button) findViewById(R.id.back);
        photo = (ImageView) findViewById(R.id.photo);
        userId = (EditText) findViewById(R.id.userId);
        staffCode = (EditText) findViewById(R.id.staffCode);
        staffName = (EditText) findViewById(R.id.staffName);
        spDepartment = (Spinner) findViewById(R.id.department);
        upload =(Button) findViewById(R.id.upload);
        nameTips = (TextView) findViewById(R.id.validStaffName);
        staffCodeTips = (TextView) findViewById(R.id.validStaffCode);
        userIdTips = (TextView) findViewById(R.id.validUserId);

    }
    //部门下拉框
    private void initSpinner() {
        // The adapter holds listDepartment itself, which is why the loader appends to that list
        // and then only asks for a refresh.
        adapterDepartment = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listDepartment);
        adapterDepartment.setDropDownViewResource(R.layout.spinner_style);
        spDepartment.setAdapter(adapterDepartment);
        spDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // select_dialog_item has a TextView as its root, which makes this cast hold. The
                // view is null when the departments arrive before the spinner's first layout.
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color.black_small));    //设置颜色
                    tv.setTextSize(14.0f);    //设置大小
                    tv.setGravity(Gravity.CENTER);   //设置居中
                }
                // The spinner position indexes mapsDepartment directly because both lists are
                // built in step. For example, position 1 gives the second map, and departmentId
                // becomes "9".
                departmentId = mapsDepartment.get(position).get("id").toString();
              }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initControl() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the hardware back key, this opens Manage_Activity with no transition
                // animation.
                Intent intent = new Intent(Manage_StaffAdd.this,Manage_Activity.class);
                startActivity(intent);
                finish();
            }
        });
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An IOException here comes from creating the image file. The camera is then
                    // never launched, and the user gets the login_tips_10 toast.
                    takePhoto();
                } catch (IOException e) {
                    ToastUtils.showMessage(Manage_StaffAdd.this, getResources().getString(R.string.login_tips_10));
                    e.printStackTrace();
                }
            }
        });
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Both checks start threads at once. The upload waits for them: message 6
                    // starts it once the name, the staff code and the enroll id have all passed.
                    validStaffcode = false;
                    validStaffUserId = false;
                    validStaffEnrollId();
                    //点击完后 需要一点时间 结果更新
                    validStaffCode();
                    // An empty name shows the failure dialog at once. The two server checks still
                    // run and update their tip views, but the upload cannot start because
                    // validName stays false.
                    if (!validName) {
                        showStaffProgressDialog(getResources().getString(R.string.tipsadd_fail));
                    }
            }
        });
    }
    //调整尺寸大小
    private Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight){
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float)newWidth)/width;
        float scaleHeight = ((float)newHeight)/height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }

    private static Bitmap big(Bitmap bitmap,int width1, int height1) {
        Matrix matrix = new Matrix();
        float a=(float)(width1)/(float)(bitmap.getWidth());
        float b=(float)(height1)/(float)(bitmap.getHeight());
        //保留小数点后面一位数字
        a = (float) (Math.round(a*10))/10;
        b=(float) (Math.round(b*10))/10;
        Log.i("比例","数据"+a+b);
        matrix.postScale(a, b); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        return resizeBmp;
    }

    private  String readpic(){
        String path1=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + "/nbinpic/UserIcon.png";
        return path1;
    }

    /**
     * Creates the Pictures/nbinpic folder and the named file when they are missing. An existing
     * file is reused, so every capture overwrites the same UserIcon.png.
     */
    private  File createFileIfNeed( String fileName) throws IOException {
        String pathFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + "/nbinpic";
        File fileIcon = new File(pathFile);
        if (!fileIcon.exists()) {
            fileIcon.mkdirs();
        }
        File fileimage = new File(pathFile, fileName);
        if (!fileimage.exists())
            fileimage.createNewFile();
        return  fileimage;
    }
    //压缩
    private void saveImageToServer(Bitmap bitmap)  {
        Log.i("获取图片的宽和高", bitmap.getWidth()+""+bitmap.getHeight());
        Bitmap test = zoomImg(bitmap,300,300);
        /**
         * 对bitmap进行适当的压缩
         * wid–bitmap压缩完的宽
         * high–bitmap压缩完的高
         */
        Bitmap original = ImageScale.createFitBitmap(960,1280, bitmap);
        photo.setImageBitmap(test);
        // A new capture replaces the previous encoded photo.
        photoBase64 = Bitmap2StrByBase64(original);
        //把压缩后的图片转化为base64便于上传
        String dd = "dd"+photoBase64.length();
    }
    //二进制转换base64
    public String Bitmap2StrByBase64(Bitmap bit){
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        // JPEG quality 60 trades some image detail for a smaller upload.
        bit.compress(Bitmap.CompressFormat.JPEG, 60, bos);//质量参数，100表示不压缩
        byte[] bytes=bos.toByteArray();
        Log.i("base64", "Bitmap2StrByBase64: "+Base64.encodeBase64String(bytes));
        return Base64.encodeBase64String(bytes);
    }
    //添加员工上传 照片base64+人员信息 （一次性上传）
    // 返回功能直接跳回主界面 证明成功
    private void uplaodDate(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1,getResources().getString(R.string.submiting)).sendToTarget();
                    Map<String ,Object> paramPerson = new HashMap<>();
                    paramPerson.put("enrollId",userId.getText().toString().trim());
                    paramPerson.put("staffNumber",staffCode.getText().toString().trim());
                    paramPerson.put("name",staffName.getText().toString().trim());
                    paramPerson.put("departmentId",departmentId);
                    paramPerson.put("photoBase64",photoBase64);
                    String param = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/sendPhotoApp",myBean.getToken(), paramPerson);
                    Log.i("上传照片", "" + param);
                    LogUtils.LogI(param);
                    JSONObject jsonObject = new JSONObject(param);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    //上传成功 成功跳转回主界面

                    if (result == 200) {

                        // Message 4 closes the submitting dialog and shows the success dialog.
                        handler.sendEmptyMessage(4);
                    } else {
                        // Message 5 is queued before any 2, so the failure dialog opens first. The
                        // toast from 2 follows, and its attempt to cancel finds no dialog open.
                        handler.sendEmptyMessage(5);

                        // For this error code, HttpUtils.ReLogin is called before the toast. Other
                        // codes only change which text the toast shows, and unknown codes have the
                        // number appended.
                        if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else {
                            //进行判断 需要注意具体情况
                            if (errCode == 200001) {
                                handler.obtainMessage(2, getResources().getString(R.string.login_tips_5)).sendToTarget();
                            } else if (errCode == 200002) {
                                handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                            } else {
                                handler.obtainMessage(2, getResources().getString(R.string.login_tips_7)+ errCode).sendToTarget();
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    //判断网络超时
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    //判断网络错误
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    //意外情况
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }




    //调用相机
    private void takePhoto() throws IOException {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 480);
        intent.putExtra("outputY", 640);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        File file = createFileIfNeed("UserIcon.png");
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M){
            uri = Uri.fromFile(file);
        }else{
            uri = FileProvider.getUriForFile(this, "app.wmf.hua.com.timmycloud.fileprovider", file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Request code 1 is what onActivityResult checks to read the picture back from uri.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //取出图片数据,一般情况下获取到的是一个uri,
        if (requestCode == 1 && resultCode != RESULT_CANCELED) {
            // 把得到的图片绑定在控件上显示
            if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
                try {
                    if (uri != null) {
                        InputStream in = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // decodeStream returns null for a missing or unreadable image. The preview
                        // and photoBase64 are then left unchanged.
                        if (bitmap != null) {
                            saveImageToServer(bitmap);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (requestCode == 2 && resultCode == RESULT_OK) {
                if (data != null && uri != null) {
                    try {
                        InputStream in = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bitmap != null) {
                            saveImageToServer(bitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //验证员工编号是否使用
    private void validStaffCode(){
        // Only a non-empty name counts. An empty name sets validName back to false.
        if(staffName.getText() != null && !staffName.getText().toString().equals("")) {
            nameTips.setText(getResources().getString(R.string.pass));
            validName = true;
        }else {
            nameTips.setText(getResources().getString(R.string.name_tips));
            validName = false;
        }

        // With an empty staff code, only the tip text changes and no thread starts. validStaffcode
        // keeps the false set by the click, so the upload cannot begin.
        if(staffCode.getText() != null && !staffCode.getText().toString().equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The code is URL-encoded into the query. For example, "A 01" is sent as
                        // "A+01".
                        String strResult = HttpUtils.HttpGet(myBean.getServiceIP()+ "/api/v1/validStaffCode?staffCode="+URLEncoder.encode(staffCode.getText().toString(), "UTF-8"), myBean.getToken());
                        LogUtils.LogI(strResult);
                        Log.i("请求设备","run: "+strResult);
                        //解析数据
                        JSONObject jsonObject = new JSONObject(strResult);
                        int result = jsonObject.getInt("result");
                        int errCode = jsonObject.getInt("errCode");
                        String msg = jsonObject.getString("msg");
                        String data = jsonObject.getString("data");
                        //分析数据
                        if(result==200){
                            handler.obtainMessage(5, staffCodeTips).sendToTarget();
                        }else if(result==500){
                            handler.obtainMessage(6, staffCodeTips).sendToTarget();
                        }
                    }
                    catch (Exception e) {
                        LogUtils.LogE(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();
        }else {
            staffCodeTips.setText(getResources().getString(R.string.name_tips));
        }
    }

    //验证门禁id是否使用
    private void validStaffEnrollId(){
        // With an empty enroll id, no request is made.
        if(userId.getText() != null && !userId.getText().toString().equals("")){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String strResult = HttpUtils.HttpGet(myBean.getServiceIP()+ "/api/v1/validStaffEnrollId?enrollId="+userId.getText().toString(), myBean.getToken());
                    LogUtils.LogI(strResult);
                    Log.i("请求设备","run: "+strResult);
                    //解析数据
                    JSONObject jsonObject = new JSONObject(strResult);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    //分析数据
                    if(result==200){
                        handler.obtainMessage(5, userIdTips).sendToTarget();
                    }else {
                        Log.i("进入这里","run: ");
                       handler.obtainMessage(6, userIdTips).sendToTarget();
                    }
                }
                catch (Exception e) {
                    // An exception only logs, so validStaffUserId stays false and the upload never
                    // starts for this click.
                    LogUtils.LogE(e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }else {
            userIdTips.setText(getResources().getString(R.string.name_tips));
            // An empty id clears the flag here. A taken id leaves validStaffUserId as the upload
            // click set it, false.
            validStaffUserId = false;
        }
    }

    //上传成功提示框
    private void showStaffProgressDialog(String value) {
        // The same dialog serves both success and failure. Its button always opens Manage_Activity
        // and finishes this screen, so confirming a failure also leaves the form.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        TextView message11 = (TextView) dialog.findViewById(R.id.message11);
        Button sure11 = (Button) dialog.findViewById(R.id.sure11);

        message11.setText(value);
        sure11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Manage_StaffAdd.this,Manage_Activity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }

        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();//显示对话框
    }
}
