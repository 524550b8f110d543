/*
 * Turns taps on the profile rows into either child dialogs (avatar, birthday, gender, province,
 * logout confirmation) or calls on the parent's OnEditInfoBtnClickListener. Picker results are
 * mapped to the ids the server takes and passed to saveInfo. Camera or album images come back
 * through onActivityResult, are shrunk and written to the avatar file by SaveHeadTask on the app
 * executor, and are then uploaded. Every save and logout outcome arrives later as a local
 * broadcast that EditInfoReceiver routes by its flag. All displayed values are read back from
 * MyApplication.instance.member rather than kept in this fragment.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.fragment.dialog.ChangeHeaderFragment;
import com.bravano.vvportal.controller.fragment.dialog.DatePickerFragment;
import com.bravano.vvportal.controller.fragment.dialog.GenderPickerFragment;
import com.bravano.vvportal.controller.fragment.dialog.ProvincePickerFragment;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Profile page of the personal centre: avatar, nickname, birthday, gender, province, change
 * password and logout. Birthday, gender, province and avatar are picked in child dialogs and saved
 * through EditInfoWorker.saveUserInfo; nickname and password are edited in dialogs the parent
 * (PersonalFragment) shows. Save and logout results come back as action_worker_edit_info_*
 * broadcasts and are passed on to the parent.
 */
public class EditInfoFragment extends VVPBaseFragment implements View.OnClickListener, OnPickerFinishClickListener,
        ChangeHeaderFragment.OnHeaderClickListener, VVPAlertDialog.OnAlertBtnClickListener {

    /**
     * Prefix of volleyTag; a time suffix is added per instance so onDestroy cancels only this
     * fragment's requests.
     */
    private static final String BASE_VOLLEY_TAG = "fragment_edit_info";

    // child dialog tags
    private static final String TAG_DIALOG_HEADER = "frag_edit_info_header";
    private static final String TAG_DIALOG_DATE = "frag_edit_info_date";
    private static final String TAG_DIALOG_GENDER = "frag_edit_info_gender";
    private static final String TAG_DIALOG_PROVINCE = "frag_edit_info_province";

    /**
     * Request codes that let onActivityResult tell a camera result from an album pick.
     */
    private static final int REQUEST_CAMERA = 0x01;
    private static final int REQUEST_PHOTO = 0x02;

    /**
     * Longest side of the uploaded avatar, in pixels.
     */
    private static final int HEAD_MAX_SIZE = 300;

    // EditInfoWorker flags: 50 a field was saved, 51 logout
    private static final int FLAG_SAVE = 50;
    private static final int FLAG_LOGOUT = 51;

    /**
     * Set in onAttach by a cast, so the host must be a VVPBaseActivity or attaching throws
     * ClassCastException; used for toasts and hiding the keyboard.
     */
    private VVPBaseActivity mActivity;
    private String volleyTag;
    /**
     * Lives from onCreate to onDestroy, longer than the view, so its handlers check the views for
     * null before touching them.
     */
    private EditInfoReceiver mReceiver;
    /**
     * Child dialogs are shown on this manager so they belong to this fragment and are restored
     * with it; they are looked up again by their tags.
     */
    private FragmentManager childManager;

    private NetworkImageView ivHead;
    private TextView tvAccount, tvNickName, tvBirthday, tvGender, tvProvince;
    private View btnHead, btnNickName, btnBirthday, btnGender, btnProvince, btnModifyPassword, btnLogout;

    /**
     * Set by the parent; onClick and handleSaveResult call it without a null check, so it must be
     * set before the first tap or result.
     */
    private OnEditInfoBtnClickListener mOnEditInfoBtnClickListener;

    public static EditInfoFragment newInstance() {
        return new EditInfoFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two instances created in different milliseconds get different tags, so cancelling one
        // does not touch the other's requests.
        volleyTag = BASE_VOLLEY_TAG + System.currentTimeMillis();
        childManager = getChildFragmentManager();
        // Registered here rather than in onCreateView, so results that arrive while the view is
        // torn down still update the global member and the parent.
        initReceiver();
    }

    @Override
    public void onDestroy() {
        // Cancels every pending request sent with this fragment's tag, such as a logout still in
        // flight, before the receiver goes away.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_info, container, false);
        getViews(view);
        setListeners();
        // The default avatar shows while loading, when loading fails, and when setHeader passes an
        // empty URL.
        ivHead.setDefaultImageResId(R.mipmap.ic_member_head_def);
        ivHead.setErrorImageResId(R.mipmap.ic_member_head_def);
        setHeader();
        setInfo();
        // Must run after the views exist; dialogs restored after recreation have lost their
        // listener fields and would otherwise report to nobody.
        resetDialogListeners();
        return view;
    }

    private void getViews(View view) {
        ivHead = (NetworkImageView) view.findViewById(R.id.iv_edit_info_head);
        tvAccount = (TextView) view.findViewById(R.id.tv_edit_info_account);
        tvNickName = (TextView) view.findViewById(R.id.tv_edit_info_nick_name);
        tvBirthday = (TextView) view.findViewById(R.id.tv_edit_info_birthday);
        tvGender = (TextView) view.findViewById(R.id.tv_edit_info_gender);
        tvProvince = (TextView) view.findViewById(R.id.tv_edit_info_province);

        btnHead = view.findViewById(R.id.rl_edit_info_head);
        btnNickName = view.findViewById(R.id.rl_edit_info_nick_name);
        btnBirthday = view.findViewById(R.id.rl_edit_info_birthday);
        btnGender = view.findViewById(R.id.rl_edit_info_gender);
        btnProvince = view.findViewById(R.id.rl_edit_info_province);
        btnModifyPassword = view.findViewById(R.id.btn_edit_info_modify_password);
        btnLogout = view.findViewById(R.id.btn_edit_info_logout);
    }

    private void setListeners() {
        btnHead.setOnClickListener(this);
        btnNickName.setOnClickListener(this);
        btnBirthday.setOnClickListener(this);
        btnGender.setOnClickListener(this);
        btnProvince.setOnClickListener(this);
        btnModifyPassword.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        // logout() turns this off while its request is pending; a newly built view starts with it
        // enabled.
        btnLogout.setClickable(true);
    }

    /**
     * Dialogs restored by the child manager come back without their listeners.
     */
    private void resetDialogListeners() {
        // Each dialog is found under the same tag it was shown with; a missing dialog is simply
        // skipped.
        ChangeHeaderFragment fragHeader = (ChangeHeaderFragment) childManager.findFragmentByTag(TAG_DIALOG_HEADER);
        if (fragHeader != null) {
            fragHeader.setOnHeaderClickListener(this);
        }
        DatePickerFragment fragDate = (DatePickerFragment) childManager.findFragmentByTag(TAG_DIALOG_DATE);
        if (fragDate != null) {
            fragDate.setOnPickerFinishClickListener(this);
        }
        GenderPickerFragment fragGender = (GenderPickerFragment) childManager.findFragmentByTag(TAG_DIALOG_GENDER);
        if (fragGender != null) {
            fragGender.setOnPickerFinishClickListener(this);
        }
        ProvincePickerFragment fragProvince = (ProvincePickerFragment) childManager.findFragmentByTag(TAG_DIALOG_PROVINCE);
        if (fragProvince != null) {
            fragProvince.setOnPickerFinishClickListener(this);
        }
        VVPAlertDialog fragLogout = (VVPAlertDialog) childManager.findFragmentByTag(FragmentTag.LOGOUT);
        if (fragLogout != null) {
            fragLogout.setPosBtnListener(this);
        }
    }

    /**
     * Shows the current member's avatar. The parent calls this when the personal page is shown
     * again.
     */
    public void setHeader() {
        if (ivHead == null) {
            return;
        }
        // A type 2 member gets an empty URL, so the view falls back to the default avatar instead
        // of requesting one.
        if (MyApplication.instance.member.type == 2) {
            ivHead.setImageUrl("", MyApplication.instance.mImageLoader);
        } else {
            ivHead.setImageUrl(ImageTool.getUserHeadUrl(), MyApplication.instance.mImageLoader);
        }
    }

    /**
     * Fills the text fields from the global member, which the save and user-info parsers keep up
     * to date.
     */
    private void setInfo() {
        Member member = MyApplication.instance.member;
        Resources res = getResources();

        // The mobile number is shown when set; otherwise the account name is shown.
        TextTool.setText(tvAccount, !TextUtils.isEmpty(member.mobile) ? member.mobile : member.account);
        TextTool.setText(tvNickName, member.nickname);

        // birthday is in epoch milliseconds; zero or negative means unset and clears the field.
        if (member.birthday > 0) {
            // A fixed locale keeps the date text in the same form whatever the device locale is.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            TextTool.setText(tvBirthday, formatter.format(new Date(member.birthday)));
        } else {
            tvBirthday.setText("");
        }

        // Gender ids as sent to the server: 1 male, 2 female.
        if (member.gender == 1) {
            TextTool.setText(tvGender, res.getString(R.string.gender_male));
        } else if (member.gender == 2) {
            TextTool.setText(tvGender, res.getString(R.string.gender_female));
        } else {
            tvGender.setText("");
        }

        // Province ids are 1-based positions in R.array.province; 0 means none.
        String[] provinces = res.getStringArray(R.array.province);
        // Example: province 3 shows provinces[2]; 0 or any value past the array length clears the
        // field.
        if (member.province > 0 && member.province <= provinces.length) {
            TextTool.setText(tvProvince, provinces[member.province - 1]);
        } else {
            tvProvince.setText("");
        }

        // Only an account of our own (type 1) has a password; QQ and WeChat logins do not.
        btnModifyPassword.setVisibility(member.type == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Returns early on taps that UITool.quickClick flags, so a double tap does not open two
        // things.
        if (UITool.quickClick()) {
            return;
        }
        // The keyboard is hidden before a dialog or picker opens on top of it.
        UITool.hideInput(mActivity);

        switch (v.getId()) {
            case R.id.rl_edit_info_head:
                showHeaderDialog();
                break;
            case R.id.rl_edit_info_nick_name:
                mOnEditInfoBtnClickListener.onNickNameClick();
                break;
            case R.id.rl_edit_info_birthday:
                showDatePicker();
                break;
            case R.id.rl_edit_info_gender:
                showGenderPicker();
                break;
            case R.id.rl_edit_info_province:
                showProvincePicker();
                break;
            case R.id.btn_edit_info_modify_password:
                mOnEditInfoBtnClickListener.onModifyPasswordClick();
                break;
            case R.id.btn_edit_info_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    private void showHeaderDialog() {
        // The tag check keeps a second tap from stacking another copy of a dialog that is still
        // attached.
        if (childManager.findFragmentByTag(TAG_DIALOG_HEADER) == null) {
            ChangeHeaderFragment frag = ChangeHeaderFragment.newInstance();
            frag.setOnHeaderClickListener(this);
            frag.show(childManager, TAG_DIALOG_HEADER);
        }
    }

    private void showDatePicker() {
        if (childManager.findFragmentByTag(TAG_DIALOG_DATE) == null) {
            DatePickerFragment frag = DatePickerFragment.newInstance();
            frag.setOnPickerFinishClickListener(this);
            frag.show(childManager, TAG_DIALOG_DATE);
        }
    }

    private void showGenderPicker() {
        if (childManager.findFragmentByTag(TAG_DIALOG_GENDER) == null) {
            GenderPickerFragment frag = GenderPickerFragment.newInstance();
            frag.setOnPickerFinishClickListener(this);
            frag.show(childManager, TAG_DIALOG_GENDER);
        }
    }

    private void showProvincePicker() {
        if (childManager.findFragmentByTag(TAG_DIALOG_PROVINCE) == null) {
            ProvincePickerFragment frag = ProvincePickerFragment.newInstance();
            frag.setOnPickerFinishClickListener(this);
            frag.show(childManager, TAG_DIALOG_PROVINCE);
        }
    }

    private void showLogoutDialog() {
        if (childManager.findFragmentByTag(FragmentTag.LOGOUT) == null) {
            Resources res = getResources();
            VVPAlertDialog dialog = VVPAlertDialog.newInstance(FragmentTag.LOGOUT,
                    res.getString(R.string.alert_dialog_ok),
                    res.getString(R.string.alert_dialog_cancel),
                    res.getString(R.string.edit_info_logout_msg),
                    res.getString(R.string.edit_info_logout),
                    true, true);
            dialog.show(childManager, FragmentTag.LOGOUT);
            // The listener is set on the same dialog object after show; onAlertPosClick then acts
            // only for the LOGOUT tag.
            dialog.setPosBtnListener(this);
        }
    }

    @Override
    public void onAlertPosClick(String tag, View view) {
        if (FragmentTag.LOGOUT.equals(tag)) {
            logout();
        }
    }

    @Override
    public void onAlertNegClick(String tag, View view) {

    }

    /**
     * The button stays locked until the logout result arrives.
     */
    private void logout() {
        // Without a network nothing is sent and the button stays clickable.
        if (RequestWorker.networkIsAvailable()) {
            btnLogout.setClickable(false);
            RequestWorker.logout(volleyTag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // FLAG_LOGOUT is passed so EditInfoReceiver routes the resulting broadcast to
                    // handleLogoutResult.
                    EditInfoWorker.parseLogout(FLAG_LOGOUT, response);
                }

                @Override
                public void onError() {
                    // A network error unlocks the button at once, since no broadcast will follow.
                    btnLogout.setClickable(true);
                    mActivity.networkErrorToast();
                }
            });
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * Sends one field; the result comes back as an action_worker_edit_info_* broadcast.
     */
    private void saveInfo(int type, Object data) {
        // With no network only a toast is shown and no save request is made.
        if (RequestWorker.networkIsAvailable()) {
            EditInfoWorker.saveUserInfo(type, data);
        } else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public void onDatePickerFinishClick(String date) {
        // The picker gives "yyyy-MM-d", which the request parses as a date.
        saveInfo(EditInfoWorker.TYPE_INFO_DATE, date);
    }

    @Override
    public void onGenderPickerFinishClick(String gender) {
        Resources res = getResources();
        // Maps the picked label back to its id: the male label gives 1, the female label gives 2,
        // anything else stays 0 and nothing is saved.
        int genderId = 0;
        if (gender.equals(res.getString(R.string.gender_male))) {
            genderId = 1;
        } else if (gender.equals(res.getString(R.string.gender_female))) {
            genderId = 2;
        }
        if (genderId != 0) {
            saveInfo(EditInfoWorker.TYPE_INFO_GEND, genderId);
        }
    }

    @Override
    public void onProvincePickerFinishClick(String province) {
        // The picker gives the province name; the server takes its 1-based position in
        // R.array.province. An empty pick (nothing chosen) sends nothing.
        String[] provinces = getResources().getStringArray(R.array.province);
        // Example: picking the second name in R.array.province sends 2; a name not found leaves 0.
        int provinceId = 0;
        for (int i = 0; i < provinces.length; i++) {
            if (provinces[i].equals(province)) {
                provinceId = i + 1;
                break;
            }
        }
        if (provinceId != 0) {
            saveInfo(EditInfoWorker.TYPE_INFO_PROV, provinceId);
        }
    }

    @Override
    public void onCameraClick() {
        // Without an output file the camera returns a small bitmap in the "data" extra, which is
        // enough for an avatar.
        startImageActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    @Override
    public void onPhotoClick() {
        // Opens the gallery; the chosen image comes back as a content URI in the result's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startImageActivity(intent, REQUEST_PHOTO);
    }

    private void startImageActivity(Intent intent, int requestCode) {
        try {
            // Throws ActivityNotFoundException when no installed app handles the intent, which is
            // caught below and shown as a toast.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogTool.error(e);
            mActivity.showToast(R.string.edit_info_no_image_app);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            Bundle extras = data.getExtras();
            // The camera's thumbnail sits in the "data" extra; if it is missing the task gets a
            // null bitmap and reports a failed save.
            Bitmap bitmap = extras != null ? (Bitmap) extras.get("data") : null;
            // Runs on the app's shared executor instead of AsyncTask's default one.
            new SaveHeadTask(bitmap, null).executeOnExecutor(MyApplication.instance.executorService);
        } else if (requestCode == REQUEST_PHOTO) {
            new SaveHeadTask(null, data.getData()).executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    /**
     * Writes the picked image, scaled down to HEAD_MAX_SIZE, into the member's avatar file, then
     * uploads that file. Exactly one of the bitmap (camera) and the uri (album) is given.
     */
    class SaveHeadTask extends AsyncTask<Void, Void, File> {
        private final Bitmap srcBitmap;
        private final Uri srcUri;
        /**
         * Taken on the main thread at construction so the background decode can reach the content
         * resolver.
         */
        private final Context appContext;

        SaveHeadTask(Bitmap bitmap, Uri uri) {
            srcBitmap = bitmap;
            srcUri = uri;
            appContext = mActivity.getApplicationContext();
        }

        @Override
        protected File doInBackground(Void... params) {
            FileOutputStream out = null;
            try {
                // A camera bitmap is used as it is; an album URI is decoded first.
                Bitmap bitmap = srcBitmap != null ? srcBitmap : decodeUri(srcUri);
                if (bitmap == null) {
                    return null;
                }
                bitmap = scaleBitmap(bitmap);

                // The same per-member file is overwritten on every change of avatar.
                File file = FileTool.getHeadImgFileByMember();
                File dir = file.getParentFile();
                // If the folder cannot be made, opening the stream throws and the catch below
                // returns null.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                return file;
            } catch (Exception e) {
                LogTool.error(e);
                return null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            }
        }

        private Bitmap decodeUri(Uri uri) throws Exception {
            if (uri == null) {
                return null;
            }
            // First pass reads only the size, so a large photo is decoded at a reduced sample.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag decodeStream allocates no pixels and only fills outWidth and
            // outHeight.
            options.inJustDecodeBounds = true;
            InputStream in = appContext.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                if (in != null) in.close();
            }

            // Doubles the sample while the result would still be at least HEAD_MAX_SIZE. Example:
            // a 2000 px long side gives 2 (1000), 4 (500), then stops since 2000/8 = 250 < 300, so
            // the decode is about 500 px and scaleBitmap finishes the job. If the size could not
            // be read, longSide is negative and sample stays 1.
            int sample = 1;
            int longSide = Math.max(options.outWidth, options.outHeight);
            while (longSide / (sample * 2) >= HEAD_MAX_SIZE) {
                sample *= 2;
            }

            // New options, so inJustDecodeBounds is off and real pixels are decoded.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = appContext.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                if (in != null) in.close();
            }
        }

        private Bitmap scaleBitmap(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int longSide = Math.max(w, h);
            if (longSide <= HEAD_MAX_SIZE) {
                return bitmap;
            }
            // Example: 500x400 gives scale 0.6 and a 300x240 bitmap; images already within
            // HEAD_MAX_SIZE were returned unchanged above.
            float scale = (float) HEAD_MAX_SIZE / longSide;
            return Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // Only a successfully written file is uploaded; the result comes back through the
            // receiver like any other field.
            if (file != null) {
                saveInfo(EditInfoWorker.TYPE_INFO_HEAD, file);
            } else {
                mActivity.showToast(R.string.edit_info_save_fail);
            }
        }
    }

    private void initReceiver() {
        mReceiver = new EditInfoReceiver();
        IntentFilter mFilter = new IntentFilter();
        // Save and logout outcomes share these two actions and are told apart by the flag extra.
        mFilter.addAction("action_worker_edit_info_success");
        mFilter.addAction("action_worker_edit_info_fail");
        // Sent when the member's info is reloaded; the whole view is refreshed from it.
        mFilter.addAction("action_worker_personal_user_info_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * A save result carries the field type (key_worker_data_2); nickname results are reported to
     * the parent, which opened the nickname dialog.
     */
    private void handleSaveResult(int type, boolean success) {
        if (success) {
            // The view may not exist when the broadcast arrives; the global member is then shown
            // the next time the view is built.
            if (tvNickName != null) {
                setInfo();
            }
            // Only nickname and avatar results are reported to the parent; other fields just
            // refresh the view.
            if (type == EditInfoWorker.TYPE_INFO_NICK) {
                mOnEditInfoBtnClickListener.onSaveNickSuccess();
            } else if (type == EditInfoWorker.TYPE_INFO_HEAD) {
                setHeader();
                mOnEditInfoBtnClickListener.onSaveHeadSuccess();
            }
        } else {
            mActivity.showToast(R.string.edit_info_save_fail);
            if (type == EditInfoWorker.TYPE_INFO_NICK) {
                mOnEditInfoBtnClickListener.onSaveNickFail();
            }
        }
    }

    /**
     * 1 logged out (the member is already the guest); 1215 means this account was signed out
     * elsewhere, which the been-kick broadcast handles as a logout already.
     */
    private void handleLogoutResult(int result) {
        // Any code other than 1 and STATUS_BEEN_KICKED unlocks the button and shows the
        // logout-failed toast.
        if (result == 1) {
            mOnEditInfoBtnClickListener.onLogoutSuccess();
        } else if (result != Const.STATUS_BEEN_KICKED) {
            // The null check covers a result that arrives while the view is gone.
            if (btnLogout != null) btnLogout.setClickable(true);
            mActivity.showToast(R.string.edit_info_logout_fail);
        }
    }

    class EditInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handling stops here whenever BroadcastTool.sendLocalBroadcastDelay returns true for
            // this intent.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();
            // Both extras default to -1, so an intent without a flag matches neither branch and is
            // ignored.
            int flag = intent.getIntExtra("key_worker_flag", -1);
            int type = intent.getIntExtra("key_worker_data_2", -1);

            switch (action) {
                case "action_worker_edit_info_success":
                    // Only 1 counts as a successful save; a missing value (-1) counts as a
                    // failure.
                    int result = intent.getIntExtra("key_worker_data", -1);
                    if (flag == FLAG_SAVE) {
                        handleSaveResult(type, result == 1);
                    } else if (flag == FLAG_LOGOUT) {
                        handleLogoutResult(result);
                    }
                    break;
                case "action_worker_edit_info_fail":
                    if (flag == FLAG_SAVE) {
                        handleSaveResult(type, false);
                    } else if (flag == FLAG_LOGOUT) {
                        // 0 is neither success nor been-kicked, so a failed logout request unlocks
                        // the button and shows the failure toast.
                        handleLogoutResult(0);
                    }
                    break;
                case "action_worker_personal_user_info_success":
                    if (tvNickName != null) {
                        setInfo();
                        setHeader();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The listener is a plain field, so after recreation the parent sets it again
     * (PersonalFragment.initFragmentListener).
     */
    public void setOnEditInfoBtnClickListener(OnEditInfoBtnClickListener listener) {
        mOnEditInfoBtnClickListener = listener;
    }

    public interface OnEditInfoBtnClickListener {
        /**
         * The parent opens the nickname dialog; its outcome comes back through onSaveNickSuccess
         * or onSaveNickFail.
         */
        void onNickNameClick();

        /**
         * Only reachable for type 1 members, since setInfo hides the button for the others.
         */
        void onModifyPasswordClick();

        /**
         * The server logged the member out; the global member is the guest now.
         */
        void onLogoutSuccess();

        void onSaveNickSuccess();

        void onSaveNickFail();

        /**
         * Called after the new avatar has been shown again here, so the parent can refresh its own
         * copy.
         */
        void onSaveHeadSuccess();
    }
}
