/*
 * Drives the address book, staff adding, the visitor pass, the About screen and password recovery
 * through their screens, against the API server that AppTest starts for each test. Each test logs
 * in as one of the server's accounts and moves between screens by clicking. It follows each
 * started intent with next or click and pumps the main looper with waitUntil, because the screens
 * get their answers on worker threads. The helpers at the end read the tree rows, read the message
 * of the app's own dialog, and set a time on a time picker.
 */
package app.wmf.hua.com.timmycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.SecretUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Address book, adding staff with a photo, the visitor pass, Mine/About, find password and register. */
public class AddressQrMineTest extends AppTest {

    @Test
    public void addressBookFoldsUnfoldsAndOpensDetails() {
        // PLAIN has no contact rights, so the address screen opens but must neither start a
        // request nor build the tree.
        Address_Activity none = click(login(PLAIN), R.id.address, Address_Activity.class);
        // The count is taken before the wait so that any dialog shown later, such as a progress
        // dialog, would change it.
        int dialogs = ShadowDialog.getShownDialogs().size();
        long end = System.currentTimeMillis() + 500;
        // The condition only checks the clock, so this pumps the main looper for about half a
        // second and gives a wrongly started request time to show up.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals("no request without contact rights", dialogs, ShadowDialog.getShownDialogs().size());
        // An adapter that is still null means no tree was built.
        assertNull(((ListView) none.findViewById(R.id.tree)).getAdapter());

        Address_Activity book = click(login(SENIOR), R.id.address, Address_Activity.class);
        ListView tree = book.findViewById(R.id.tree);
        // The tree gets its adapter only after the contact list arrives, so rows can be read only
        // after this wait.
        waitUntil(() -> tree.getAdapter() != null);
        // At first only the root and its two departments show, all folded.
        assertEquals(Arrays.asList("总公司", "研发部", "行政部"), rows(tree));
        // Clicking row 1 unfolds that department: its person and its sub-group are inserted after
        // it, so 3 rows become 5.
        tree.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("总公司", "研发部", "张伟", "软件组", "行政部"), rows(tree));
        // After the unfold, row 2 is a person, so clicking it starts the details screen instead of
        // folding.
        tree.performItemClick(null, 2, 2);
        Address_User_Details details = next(book, Address_User_Details.class);
        assertEquals(Arrays.asList("张伟", "研发部", SENIOR, "zhangwei@example.com", "010-62000001", "北京市海淀区中关村大街1号"),
                Arrays.asList(text(details, R.id.name), text(details, R.id.department), text(details, R.id.mobile),
                        text(details, R.id.email), text(details, R.id.phone), text(details, R.id.address)));
        // Clicking the department row again folds it, and the count goes back from 5 to 3.
        tree.performItemClick(null, 1, 1);
        assertEquals(3, rows(tree).size());
    }

    @Test
    public void addStaffWithPhotoJoinsTheAddressBook() throws Exception {
        // The helper logs in as SENIOR and opens the add screen from the manage screen.
        Manage_StaffAdd add = staffAdd();
        Spinner department = add.findViewById(R.id.department);
        // The department spinner reaches 4 entries only once the department list has loaded.
        waitUntil(() -> department.getCount() == 4);

        // As on a device, the public Pictures folder lies under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // With storage mounted, the screen can make the picture file that it hands to the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tapping the photo starts the camera for a result, and the test plays the camera from
        // here on.
        add.findViewById(R.id.photo).performClick();
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write its picture to this uri.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the shot to the file behind the FileProvider uri, which the resolver serves.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "nbinpic/UserIcon.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            // A 1200x1600 picture, 3:4 like a portrait shot, is larger than both the preview size
            // and the upload size, so both must scale it down.
            Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each open gets a new stream on the file, so the screen can read the uri more than once,
        // for example once for bounds and once for pixels.
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(shot);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        // A RESULT_OK with no data is how the camera reports a shot that it saved to the given
        // uri.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        Bitmap preview = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // The preview is scaled to 300 pixels wide, a quarter of the 1200-pixel shot.
        assertEquals(300, preview.getWidth());
        // photoBase64 is private, so reflection reads the Base64 image that the upload sends.
        Field sent = Manage_StaffAdd.class.getDeclaredField("photoBase64");
        sent.setAccessible(true);
        byte[] jpeg = Base64.decode((String) sent.get(add), Base64.DEFAULT);
        Bitmap fitted = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The sent image is fitted to 960x1280: 1200x1600 times 0.8 keeps the 3:4 shape.
        assertEquals(Arrays.asList(960, 1280), Arrays.asList(fitted.getWidth(), fitted.getHeight()));

        // User id 1001 is already taken on the server, while this staff code is free.
        type(add, R.id.userId, "1001");
        type(add, R.id.staffCode, "S100");
        type(add, R.id.staffName, "孙丽");
        ShadowToast.reset();
        add.findViewById(R.id.upload).performClick();
        // Both checks answer from the server on their own, so the test waits until both verdicts
        // are shown: the user id is refused and the staff code passes.
        waitUntil(() -> text(add, R.id.validUserId).equals(add.getString(R.string.userId_tips))
                && text(add, R.id.validStaffCode).equals(add.getString(R.string.pass)));
        assertEquals(add.getString(R.string.tipsadd_fail), dialogMessage());

        // A free user id and department 2, with the looper idled so the spinner's selection
        // listener has run before the upload.
        type(add, R.id.userId, "1005");
        department.setSelection(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.upload).performClick();
        waitUntil(() -> add.getString(R.string.tipsadd_success).equals(dialogMessage()));
        // The confirm button of the success dialog leads back to the manage screen, where the
        // address book is opened again.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure11).performClick();
        Address_Activity book = click(next(add, Manage_Activity.class), R.id.address, Address_Activity.class);
        ListView tree = book.findViewById(R.id.tree);
        waitUntil(() -> tree.getAdapter() != null);
        // Row 1 unfolds the department, and then row 3, which is its sub-group, unfolds to list
        // that group's members.
        tree.performItemClick(null, 1, 1);
        tree.performItemClick(null, 3, 3);
        // Rows 3 to 6 are the sub-group and its three members, and the newly added person comes
        // last.
        assertEquals(Arrays.asList("软件组", "王强", "赵敏", "孙丽"), rows(tree).subList(3, 7));
    }

    @Test
    public void emptyNameShowsNameTips() {
        // Only the name is left empty here, while the id and code are valid.
        Manage_StaffAdd add = staffAdd();
        type(add, R.id.userId, "1006");
        type(add, R.id.staffCode, "S106");
        // The empty-name tip is read straight after the click, so that check runs on the click
        // itself; the failure dialog comes later, after the server checks.
        add.findViewById(R.id.upload).performClick();
        assertEquals(add.getString(R.string.name_tips), text(add, R.id.validStaffName));
        waitUntil(() -> add.getString(R.string.tipsadd_fail).equals(dialogMessage()));
    }

    @Test
    public void visitorPassShowsTheQrCodeOfThePass() throws Exception {
        Home_Activity home = login(SENIOR);
        // The menu button opens a popup window, and button8 in that popup leads to the pass
        // screen.
        home.findViewById(R.id.menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.button8).performClick();
        Home_QRcode_add add = next(home, Home_QRcode_add.class);
        Spinner devices = add.findViewById(R.id.device);
        // Two entries in the device spinner mean the device list has arrived.
        waitUntil(() -> devices.getCount() == 2);
        ShadowToast.reset();
        // With the form still empty, the upload is refused with a toast and nothing is sent.
        add.findViewById(R.id.upload).performClick();
        assertEquals(add.getString(R.string.tipsadd_fail), ShadowToast.getTextOfLatestToast());
        type(add, R.id.visitor_name, "陈静");
        pickTime(add, R.id.start_time, 9, 30);
        // An end time of 08:00 is before the 09:30 start, so the time tip is shown.
        pickTime(add, R.id.end_time, 8, 0);
        add.findViewById(R.id.upload).performClick();
        assertEquals(add.getString(R.string.time_tips), ShadowToast.getTextOfLatestToast());

        pickTime(add, R.id.end_time, 17, 45);
        devices.setSelection(1, false);
        ((Spinner) add.findViewById(R.id.opentimes)).setSelection(2, false);
        // Idling lets the spinners' selection listeners store the choices before the upload.
        shadowOf(Looper.getMainLooper()).idle();
        // The server refuses a stale token; the screen shows the login tip and then renews the
        // token by logging in again.
        Bean.getInstance().setToken("stale");
        ShadowToast.reset();
        add.findViewById(R.id.upload).performClick();
        assertEquals(add.getString(R.string.login_tips_8), waitToast()); // refused: no pass to show
        assertNull(shadowOf(add).getNextStartedActivity());
        ShadowToast.reset();
        // The second upload uses the renewed token, so it gets through and starts the QR screen.
        add.findViewById(R.id.upload).performClick();
        GenerateQRcode_Activity qr = next(add, GenerateQRcode_Activity.class);
        assertEquals(add.getString(R.string.submit_success), waitToast());

        String day = new SimpleDateFormat("yyMMdd").format(new Date());
        // The expected text joins a fixed prefix, the card number handed to the QR screen, a
        // two-digit field, today as yyMMdd with 0930, today again with 1745, 03 for the open
        // count, and the visitor's name.
        String payload = "TIMY" + qr.getIntent().getStringExtra("cardNum") + "01" + day + "0930" + day + "1745" + "03陈静";
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img)).getDrawable()).getBitmap();
        // The code is read back from the bitmap's pixels with ZXing, so the check covers the image
        // that is drawn and not only the text that was built.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The code holds the payload followed by the md5 of the payload and a fixed key string.
        assertEquals(payload + SecretUtils.md5(payload + "QR8A02Y3"), read);
        assertEquals("华明科技有限公司", text(qr, R.id.companyInfo));
        assertEquals("3 " + qr.getString(R.string.open_times), text(qr, R.id.effTimes));
        assertEquals(qr.getString(R.string.valid_period) + ": " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + " 17:45", text(qr, R.id.validtimes));
        qr.findViewById(R.id.shareBt).performClick(); // the media store refuses the picture here: no crash
    }

    @Test
    public void aboutDialsTheHotlineAndIsNewest() {
        // The call permission is granted up front for the tap on the phone number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Mine_About_Us about = click(click(login(SENIOR), R.id.mine, Mine_Activity.class), R.id.aboutUs, Mine_About_Us.class);
        // Tapping the number opens a confirmation dialog showing the hotline, and its sure button
        // starts a dial intent with a tel: uri.
        about.findViewById(R.id.phone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("400-000-0000", ((TextView) dialog.findViewById(R.id.phone)).getText().toString());
        dialog.findViewById(R.id.sure).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
        // The update check answers with a toast saying that this is the newest version.
        about.findViewById(R.id.update).performClick();
        assertEquals(about.getString(R.string.now_is_newest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findPasswordChecksCodeAndPasswordsAndRegisterGoesBack() {
        // Recovery needs no login, so it starts from a new login screen.
        FindPwd_Activity find = click(start(Login_Activity.class, new Intent()), R.id.findPassword, FindPwd_Activity.class);
        type(find, R.id.phone, SENIOR);
        // "0" does not match the image code shown on the screen, so asking for the SMS code is
        // refused.
        type(find, R.id.verification, "0");
        find.findViewById(R.id.getVerification).performClick();
        assertEquals(find.getString(R.string.verification_code_error), ShadowToast.getTextOfLatestToast());
        // Copying the code shown in R.id.code makes the check pass, and the second step, view2,
        // replaces view1.
        type(find, R.id.verification, text(find, R.id.code));
        find.findViewById(R.id.getVerification).performClick();
        assertFalse(shown(find, R.id.view1));
        assertTrue(shown(find, R.id.view2));
        type(find, R.id.msgVerification, "123456");
        type(find, R.id.newPassword, "abcdef");
        // The confirmation differs from the new password in its last letter, so the change is
        // refused.
        type(find, R.id.confirmPassword, "abcdeg");
        find.findViewById(R.id.changePwd).performClick();
        assertEquals(find.getString(R.string.inconsistent_password), ShadowToast.getTextOfLatestToast());
        type(find, R.id.confirmPassword, "abcdef");
        find.findViewById(R.id.changePwd).performClick();
        assertEquals(find.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());

        Login_Activity login = click(find, R.id.back, Login_Activity.class);
        // The back button of the register screen leads to the login screen as well.
        click(click(login, R.id.register, Register_Activity.class), R.id.back, Login_Activity.class);
    }

    /**
     * Unlike the helper in ManagerTest, this one does not wait for the department list, so callers
     * wait for it themselves.
     */
    private Manage_StaffAdd staffAdd() {
        Manage_Activity manage = click(login(SENIOR), R.id.manage, Manage_Activity.class);
        return click(manage, R.id.staffAdd, Manage_StaffAdd.class);
    }

    /**
     * Gives null when there is no dialog yet, or when the latest one has no message11 view, such
     * as a progress dialog; waitUntil conditions that call equals on it then stay false instead of
     * throwing.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message11);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Clicking the field opens a TimePickerDialog; updateTime and then the positive button deliver
     * the time to the screen's listener.
     */
    private static void pickTime(Activity on, int id, int hour, int minute) {
        on.findViewById(id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Each label is read from a view that the adapter builds for its row; folded nodes are not
     * counted by the adapter, so only the rows on show are listed.
     */
    private static List<String> rows(ListView tree) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            labels.add(((TextView) tree.getAdapter().getView(i, null, tree).findViewById(R.id.id_treenode_label))
                    .getText().toString());
        }
        return labels;
    }
}
