/*
 * Shows another user's profile and keeps it current. Cached IM info and cached server info are
 * drawn at once in onCreate. The IM card is fetched remotely only when it is not cached, while the
 * server's info is always requested. Which buttons show depends on whether the account is the
 * current user, a friend or a stranger, and friendObserver is registered for the life of the
 * activity. The helper classes in this package call back into the package-private methods here to
 * redraw, open chat and add or remove the friend.
 */
package com.cyraren.smart.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyraren.smart.R;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.extension.model.ContactExtInfo;
import com.cyraren.smart.contact.helper.FriendCache;
import com.cyraren.smart.contact.info.ExtInfoCache;
import com.cyraren.smart.contact.info.model.ContactItem;
import com.cyraren.smart.contact.info.view.ContactItemHost;
import com.cyraren.smart.contact.profile.adapter.ImageLoading;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.NimUIKit;
import com.netease.nim.uikit.cache.FriendDataCache;
import com.netease.nim.uikit.cache.NimUserInfoCache;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialogHelper;
import com.netease.nim.uikit.common.ui.dialog.EasyEditDialog;
import com.netease.nim.uikit.common.util.sys.NetworkUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Another user's profile: IM card and remark, the app server's extra info and photos, and the
 * chat, add-friend and remove-friend buttons.
 */
public class UserProfileActivity extends Activity {
    private static final String EXTRA_ACCOUNT = "account";

    /**
     * The profile's account, taken from the intent; every lookup and request here uses it.
     */
    String account;
    /**
     * Starts from ExtInfoCache and may be null; the view methods skip the extra info until it is
     * set.
     */
    ContactExtInfo extInfo;
    boolean loading;
    /**
     * Kept as one list that is cleared and refilled, so the index stored in each ContactItem
     * matches a position in it.
     */
    ArrayList<String> pictures = new ArrayList<>();

    private ImageView headImage;
    private TextView nameText;
    private TextView remarkText;
    private TextView joText;
    private TextView newsNoText;
    private ContactItemHost photoHost;
    private View chatButton;
    private View addButton;
    private View removeButton;
    private final ProfileFriendDataObserver friendObserver = new ProfileFriendDataObserver(this);

    public static void start(Context context, String account) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        Utils.startActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        headImage = (ImageView) findViewById(R.id.user_head);
        nameText = (TextView) findViewById(R.id.user_name);
        remarkText = (TextView) findViewById(R.id.user_remark);
        joText = (TextView) findViewById(R.id.user_jo);
        newsNoText = (TextView) findViewById(R.id.user_news_no);
        photoHost = (ContactItemHost) findViewById(R.id.user_photos);
        chatButton = findViewById(R.id.friend_chat);
        addButton = findViewById(R.id.friend_profile_add);
        removeButton = findViewById(R.id.friend_profile_remove);

        ProfileActionClickListener actions = new ProfileActionClickListener(this);
        chatButton.setOnClickListener(actions);
        addButton.setOnClickListener(actions);
        removeButton.setOnClickListener(actions);
        headImage.setOnClickListener(new WatchBiggerHeadClickListener(this));
        findViewById(R.id.friend_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports with the current session's credentials and a fixed reason text from
                // resources.
                JoyCommClient2.getInstance().reportUser(SessionConfig.getAccount(), SessionConfig.getToken(), account,
                        getString(R.string.report_user), new ProfileVoidCallback(UserProfileActivity.this));
            }
        });
        remarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemarkDialog();
            }
        });
        // Registered with true here and unregistered with false in onDestroy; the two calls must
        // stay paired so the observer does not outlive the activity.
        FriendDataCache.getInstance().registerFriendDataChangedObserver(friendObserver, true);

        extInfo = ExtInfoCache.get(account);
        // Views are drawn from the caches first, so the screen fills at once and is redrawn when
        // the remote answers arrive.
        updateUserInfoView();
        updateExtInfoView();
        updateFriendViews();
        if (NimUserInfoCache.getInstance().getUserInfo(account) == null) {
            NimUserInfoCache.getInstance().getUserInfoFromRemote(account, new UserProfileInfoCallback(this));
        }
        // Set just before the server request for extra info is issued.
        loading = true;
        JoyCommClient2.getInstance().getUserInfo(SessionConfig.getAccount(), SessionConfig.getToken(), account,
                new ProfileLoadCallback(this));
    }

    @Override
    protected void onDestroy() {
        FriendDataCache.getInstance().registerFriendDataChangedObserver(friendObserver, false);
        super.onDestroy();
    }

    void updateUserInfoView() {
        NimUserInfo info = NimUserInfoCache.getInstance().getUserInfo(account);
        // Falls back to the raw account when there is no IM card or its name is empty.
        String name = info != null && !TextUtils.isEmpty(info.getName()) ? info.getName() : account;
        nameText.setText(name);
        // A null avatar is passed on when the card is missing, leaving the choice of placeholder
        // to ImageLoading.
        ImageLoading.show(info != null ? info.getAvatar() : null, headImage);
        String alias = NimUserInfoCache.getInstance().getAlias(account);
        // The label is always shown, followed by an empty string when no alias is set.
        remarkText.setText(getString(R.string.profile_remark) + (alias == null ? "" : alias));
    }

    void updateExtInfoView() {
        // With no extra info the labels and photos keep whatever they showed before.
        if (extInfo == null) {
            return;
        }
        joText.setText(getString(R.string.profile_jo) + extInfo.getJo());
        newsNoText.setText(getString(R.string.profile_news_no) + extInfo.getNewsNo());
        pictures.clear();
        List<ContactItem> items = new ArrayList<>();
        if (!TextUtils.isEmpty(extInfo.getPhotos())) {
            // Photos are one comma-separated string: "a.jpg,b.jpg" gives items 0 and 1, the same
            // indexes as in pictures.
            for (String url : extInfo.getPhotos().split(",")) {
                items.add(new ContactItem(pictures.size(), url));
                pictures.add(url);
            }
        }
        // Called even with no photos, so the photo row is reset to an empty list.
        photoHost.setItems(items, new ProfilePictureClickListener(this));
    }

    void updateFriendViews() {
        // This gives three cases. For the user's own profile, every action and the remark are
        // hidden. For a friend, remove, chat, report and remark are shown. For a stranger, add,
        // chat and report are shown.
        boolean self = TextUtils.equals(account, SessionConfig.getAccount());
        // For the own account the friend cache is not consulted.
        boolean friend = !self && FriendCache.isFriend(account);
        addButton.setVisibility(!self && !friend ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(friend ? View.VISIBLE : View.GONE);
        chatButton.setVisibility(self ? View.GONE : View.VISIBLE);
        findViewById(R.id.friend_report).setVisibility(self ? View.GONE : View.VISIBLE);
        remarkText.setVisibility(friend ? View.VISIBLE : View.GONE);
    }

    void startChat() {
        NimUIKit.startP2PSession(this, account);
    }

    void addFriend() {
        // Stops before the progress dialog opens when the network is down, so no dialog is left
        // open without a request.
        if (!NetworkUtil.isNetAvailable(this)) {
            Toast.makeText(this, R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogMaker.showProgressDialog(this, "", true);
        // Uses DIRECT_ADD with an empty message, and the same verify type is handed to the
        // callback.
        NIMClient.getService(FriendService.class).addFriend(new AddFriendData(account, VerifyType.DIRECT_ADD, ""))
                .setCallback(new AddFriendCallback(this, VerifyType.DIRECT_ADD));
    }

    void removeFriend() {
        // Only asks for confirmation; the answer goes to DeleteFriendDialogListener.
        EasyAlertDialogHelper.createOkCancelDialog(this, getString(R.string.remove_friend),
                getString(R.string.remove_friend_tip), true, new DeleteFriendDialogListener(this)).show();
    }

    private void showRemarkDialog() {
        EasyEditDialog dialog = new EasyEditDialog(this);
        dialog.setTitle(getString(R.string.profile_remark));
        // The dialog opens prefilled with the current alias.
        dialog.setEditText(NimUserInfoCache.getInstance().getAlias(account));
        dialog.addPositiveButtonListener(new EditDialogOkClickListener(this, dialog));
        dialog.addNegativeButtonListener(new EditDialogCancelClickListener(this, dialog));
        dialog.setOnCancelListener(new ProfileDialogCancelListener(this));
        dialog.show();
    }

    /**
     * Sets the remark on the IM friend entry; the view redraws from the friend observer. Unless
     * silent, the user hears of a failure.
     */
    void updateRemark(String remark, final boolean silent) {
        Map<FriendFieldEnum, Object> fields = new HashMap<>();
        fields.put(FriendFieldEnum.ALIAS, remark);
        NIMClient.getService(FriendService.class).updateFriendFields(account, fields).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                // 200 is the success code; on any other code the shown remark stays unchanged.
                if (code == 200) {
                    updateUserInfoView();
                } else if (!silent) {
                    Toast.makeText(UserProfileActivity.this, "on failed:" + code, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void removeRecentContact(String account) {
        // The recent contact list is queried in full and handed to RecentContactsCallback.
        NIMClient.getService(MsgService.class).queryRecentContacts().setCallback(new RecentContactsCallback(this));
    }

    void onFriendRemoved() {
        // Redraws the buttons so the add button replaces the remove button.
        updateFriendViews();
    }
}
