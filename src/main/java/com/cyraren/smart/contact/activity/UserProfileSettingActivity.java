/*
 * Shows and edits the signed-in user's own profile. The list rows read their labels and values
 * from this activity through ProfileItemViewHolder.ValueSource; getValue prefers the IM card and
 * falls back to the app server's UserExtInfo. onCreate draws cached data, then requests the remote
 * card and contact info. Row taps open the avatar picker, the nickname editor or a date picker,
 * and picked images come back in onActivityResult for upload to NOS. UI refreshes are posted to
 * ProfileUpdateHandler, which also gets message 10 with an uploaded photo, 11 from the save button
 * and 12 when an upload fails.
 */
package com.cyraren.smart.contact.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyraren.smart.R;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.common.system.AppVersionUtils;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.helper.EduInfoSubmitter;
import com.cyraren.smart.contact.profile.ProfileCache;
import com.cyraren.smart.contact.profile.adapter.PhotoGridAdapter;
import com.cyraren.smart.contact.profile.adapter.ProfileItemAdapter;
import com.cyraren.smart.contact.profile.adapter.ProfileItemViewHolder;
import com.cyraren.smart.contact.profile.model.ProfilePhoto;
import com.cyraren.smart.contact.profile.model.UserExtInfo;
import com.cyraren.smart.main.activity.SelectEduInfoActivity;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.cache.NimUserInfoCache;
import com.netease.nim.uikit.common.media.picker.PickImageHelper;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.nos.NosService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's own profile: IM card and app-server rows (avatar, nickname, birthday,
 * account), the photo wall, the update check and logout.
 */
public class UserProfileSettingActivity extends Activity implements ProfileItemViewHolder.ValueSource {
    private static final String EXTRA_ACCOUNT = "account";
    /**
     * Avatar request code. onActivityResult accepts 14 to 16: 16 adds a wall photo and 15 replaces
     * the one at currentPhotoIndex.
     */
    private static final int PICK_AVATAR = 14;
    /**
     * Caps the wall's cells, photos and add cell together. With 7 photos an add cell still
     * follows; with 8 it does not.
     */
    private static final int MAX_PHOTOS = 8;
    /**
     * List positions used by getLabel, getValue and onProfileItemClick; position 3 is the account
     * row.
     */
    static final int ITEM_HEAD = 0, ITEM_NICK = 1, ITEM_BIRTHDAY = 2;

    final String TAG = "UserProfileSetting";
    NimUserInfo nimUserInfo;
    UserExtInfo userExtInfo;
    String account;
    boolean loading;
    /**
     * Date-picker state. birthMonth is zero-based, as DatePickerDialog uses it, and submitBirthday
     * adds one back.
     */
    int birthYear, birthMonth, birthDay;
    ProfileItemAdapter contactAdapter;
    PhotoGridAdapter profileAdapter;
    ListView listView;
    /**
     * Index in the wall that a replacement upload (request code 15) takes.
     */
    int currentPhotoIndex;
    /**
     * Shared by reference with PhotoGridAdapter, so it is cleared and refilled in place rather
     * than reassigned.
     */
    List<ProfilePhoto> photos = new ArrayList<>();
    /**
     * Set after a successful wall upload; toggleEditing clears it when edit mode is left.
     */
    boolean photosChanged;
    boolean editing;
    Button editButton;
    Button saveButton;
    ProfileUpdateHandler handler;

    public static void start(Context context, String account) {
        Intent intent = new Intent(context, UserProfileSettingActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        Utils.startActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_setting_activity);
        account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        handler = new ProfileUpdateHandler(this);
        nimUserInfo = NimUserInfoCache.getInstance().getUserInfo(account);
        userExtInfo = ProfileCache.get(account);
        // An empty UserExtInfo keeps getValue and showUserExtInfo from dereferencing null before
        // any server data exists.
        if (userExtInfo == null) {
            userExtInfo = new UserExtInfo();
        }

        listView = (ListView) findViewById(R.id.profile_list);
        // The 4 matches the four labels in getLabel: head, nickname, birthday and account.
        contactAdapter = new ProfileItemAdapter(this, this, 4);
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onProfileItemClick(position);
            }
        });
        profileAdapter = new PhotoGridAdapter(this, photos, new ImagePickerCallback(this));
        ((GridView) findViewById(R.id.photo_grid)).setAdapter(profileAdapter);
        editButton = (Button) findViewById(R.id.edit_button);
        saveButton = (Button) findViewById(R.id.save_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditing();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save itself is done by the handler on message 11.
                handler.sendEmptyMessage(11);
            }
        });
        findViewById(R.id.edu_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectEduInfoActivity.start(UserProfileSettingActivity.this);
            }
        });
        findViewById(R.id.check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMaker.showProgressDialog(UserProfileSettingActivity.this, "", true);
                JoyCommClient2.getInstance().checkUpdate(AppVersionUtils.getVersionCode(UserProfileSettingActivity.this),
                        new VersionCheckCallback(UserProfileSettingActivity.this));
            }
        });
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoyCommClient2.getInstance().logout(account, SessionConfig.getToken(),
                        new LogoutCallback(UserProfileSettingActivity.this));
            }
        });

        // Cached data is drawn first; the remote IM card and contact info requested next arrive
        // later through their callbacks.
        showUserExtInfo();
        NimUserInfoCache.getInstance().getUserInfoFromRemote(account, new UserInfoCallback(this));
        loading = true;
        JoyCommClient2.getInstance().getContactInfo(account, SessionConfig.getToken(), new ContactInfoCallback(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The nickname may have been edited on UserProfileEditActivity.
        NimUserInfo info = NimUserInfoCache.getInstance().getUserInfo(account);
        if (info != null) {
            nimUserInfo = info;
        }
        // Runs even when no card is cached, so the list still redraws from the server fallback
        // values.
        showNimUserInfo();
    }

    private void onProfileItemClick(int position) {
        if (position == ITEM_HEAD) {
            PickImageHelper.PickImageOption option = new PickImageHelper.PickImageOption();
            option.titleResId = R.string.profile_head;
            // The crop yields a square 720 by 720 image for the avatar.
            option.crop = true;
            option.cropOutputImageWidth = 720;
            option.cropOutputImageHeight = 720;
            PickImageHelper.pickImage(this, PICK_AVATAR, option);
        } else if (position == ITEM_NICK) {
            UserProfileEditActivity.start(this, UserProfileEditActivity.EDIT_NICKNAME);
        } else if (position == ITEM_BIRTHDAY) {
            showBirthdayPicker();
        }
    }

    private void showBirthdayPicker() {
        String birthday = getValue(ITEM_BIRTHDAY);
        // Expects yyyy-MM-dd, possibly null when neither source has a birthday. For example,
        // "2001-07-09" gives year 2001, month index 6 and day 9.
        String[] parts = birthday == null ? new String[0] : birthday.split("-");
        if (parts.length == 3) {
            birthYear = Integer.parseInt(parts[0]);
            birthMonth = Integer.parseInt(parts[1]) - 1;
            birthDay = Integer.parseInt(parts[2]);
        } else {
            // Any other shape, including null, opens the picker on 1 January 1995.
            birthYear = 1995;
            birthMonth = 0;
            birthDay = 1;
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new BirthdayDateSetListener(this), birthYear, birthMonth, birthDay);
        dialog.setOnCancelListener(new ProfileCancelListener(this));
        dialog.show();
    }

    private void toggleEditing() {
        if (editing) {
            // Leaving edit mode drops unsaved changes.
            editing = false;
            photosChanged = false;
            editButton.setText(getString(R.string.edit));
            saveButton.setVisibility(View.GONE);
            // editing is already false here, so showUserExtInfo rebuilds the wall from the saved
            // URLs and turns the adapter's edit mode off.
            showUserExtInfo();
        } else {
            editing = true;
            editButton.setText(getString(R.string.cancel_edit));
            saveButton.setVisibility(View.VISIBLE);
            profileAdapter.setEditing(true);
        }
    }

    /**
     * The birthday goes to the IM card, then (UpdateBirthdayCallback) to the app server, as
     * yyyy-MM-dd; birthMonth is the picker's zero-based month.
     */
    void submitBirthday() {
        // The 1995 default with month index 0 and day 1 becomes "1995-01-01".
        String birthday = String.format("%04d-%02d-%02d", birthYear, birthMonth + 1, birthDay);
        DialogMaker.showProgressDialog(this, "", true);
        EduInfoSubmitter.updateNimInfo(UserInfoFieldEnum.BIRTHDAY, birthday, new UpdateBirthdayCallback(this, birthday));
    }

    void onBirthdayUpdated() {
        // Rereads the cached card so getValue returns the new birthday, then redraws only that row
        // through the handler.
        nimUserInfo = NimUserInfoCache.getInstance().getUserInfo(account);
        handler.post(new ItemRefreshRunnable(this, ITEM_BIRTHDAY));
    }

    void onAvatarUpdateFinished() {
        DialogMaker.dismissProgressDialog();
        nimUserInfo = NimUserInfoCache.getInstance().getUserInfo(account);
        handler.post(new ItemRefreshRunnable(this, ITEM_HEAD));
    }

    void showNimUserInfo() {
        handler.post(new ContactAdapterRefresher(this));
    }

    /**
     * Rebuilds the photo wall from the saved URLs, with an add cell while there is room.
     */
    void showUserExtInfo() {
        // Cleared first so repeated calls, such as leaving edit mode, do not append to the old
        // cells.
        photos.clear();
        String urls = userExtInfo.getPhotos();
        if (!TextUtils.isEmpty(urls)) {
            // Each comma-separated URL becomes one cell indexed by its position. For example,
            // "a,b" gives cells 0 and 1, then the add cell at 2.
            for (String url : urls.split(",")) {
                ProfilePhoto photo = new ProfilePhoto();
                photo.setIndex(photos.size());
                photo.setUrl(url);
                photo.setHasImage(true);
                photos.add(photo);
            }
        }
        if (photos.size() < MAX_PHOTOS) {
            photos.add(addItem(photos.size()));
        }
        // Keeps the adapter's mode in step with the activity's editing flag after the rebuild.
        profileAdapter.setEditing(editing);
        refreshPhotos();
        showNimUserInfo();
    }

    void refreshPhotos() {
        handler.post(new ProfileAdapterRefresher(this));
    }

    void showUpdateMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the placeholder cell: no image, flagged as the add item, at the given index.
     */
    private static ProfilePhoto addItem(int index) {
        ProfilePhoto last = new ProfilePhoto();
        last.setIndex(index);
        last.setHasImage(false);
        last.setAddItem(true);
        return last;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and any other request codes are ignored.
        if (resultCode != RESULT_OK || requestCode < PICK_AVATAR || requestCode > 16) {
            return;
        }
        File file = pickedFile(data);
        if (file == null) {
            // An unreadable or missing pick is reported through the handler rather than uploaded.
            handler.post(new ProfileFailedRunnable(this));
        } else if (requestCode == PICK_AVATAR) {
            DialogMaker.showProgressDialog(this, "", true);
            // The resulting URL goes to AvatarUploadCallback.
            NIMClient.getService(NosService.class).upload(file, "image/jpeg").setCallback(new AvatarUploadCallback(this));
        } else {
            // Request code 16 means a new photo and 15 a replacement.
            uploadPhoto(file, requestCode == 16);
        }
    }

    /**
     * Uploads a wall photo. An added one takes the add cell's place, and a new add cell follows
     * while there is room; a changed one takes currentPhotoIndex. Handler message 10 puts it in.
     */
    private void uploadPhoto(File file, final boolean add) {
        DialogMaker.showProgressDialog(this, "", true);
        NIMClient.getService(NosService.class).upload(file, "image/jpeg").setCallback(new RequestCallbackWrapper<String>() {
            @Override
            public void onResult(int code, String url, Throwable exception) {
                // A non-200 code or empty URL sends message 12 instead, and photos is left
                // unchanged.
                if (code != 200 || TextUtils.isEmpty(url)) {
                    handler.sendEmptyMessage(12);
                    return;
                }
                DialogMaker.dismissProgressDialog();
                ProfilePhoto photo = new ProfilePhoto();
                // For an add, the add cell is the last element, so size - 1 is its index. With 3
                // photos plus the add cell, size is 4 and the new photo gets 3.
                photo.setIndex(add ? photos.size() - 1 : currentPhotoIndex);
                photo.setUrl(url);
                photo.setHasImage(true);
                // At 8 cells no new add cell is appended, so 7 photos plus the upload fill the
                // wall at 8.
                if (add && photos.size() < MAX_PHOTOS) {
                    photos.add(addItem(photos.size()));
                }
                Message message = Message.obtain();
                message.what = 10;
                Bundle bundle = new Bundle();
                bundle.putSerializable("gpt", photo);
                message.setData(bundle);
                handler.sendMessage(message);
                // Marks unsaved wall changes until a save, or until edit mode is cancelled.
                photosChanged = true;
                refreshPhotos();
            }
        });
    }

    private File pickedFile(Intent data) {
        // Null data or no URI counts as a failed pick.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        // A file URI is used in place. Other URIs, such as content URIs, are copied into the cache
        // directory so the upload gets a File.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The name comes from the current time in milliseconds; the copy is not deleted here.
        File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at end of stream, or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getLabel(int item) {
        int[] labels = {R.string.profile_head, R.string.profile_nick, R.string.profile_birthday, R.string.profile_account};
        // Indexed by the ITEM_* positions plus 3 for the account; any other item throws
        // ArrayIndexOutOfBoundsException.
        return getString(labels[item]);
    }

    /**
     * The IM card's value, or the app server's while the card is not loaded.
     */
    @Override
    public String getValue(int item) {
        switch (item) {
            case ITEM_HEAD:
                return nimUserInfo != null ? nimUserInfo.getAvatar() : userExtInfo.getHead();
            case ITEM_NICK:
                return nimUserInfo != null ? nimUserInfo.getName() : userExtInfo.getNick();
            case ITEM_BIRTHDAY:
                // Unlike head and nickname, the birthday also falls back when the card is loaded
                // but has no birthday.
                return nimUserInfo != null && nimUserInfo.getBirthday() != null ? nimUserInfo.getBirthday() : userExtInfo.getBirthday();
            default:
                // Position 3, and any other, shows the account id.
                return account;
        }
    }

    @Override
    public boolean isImage(int item) {
        return item == ITEM_HEAD;
    }
}
