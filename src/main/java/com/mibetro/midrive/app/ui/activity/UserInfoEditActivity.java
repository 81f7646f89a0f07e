/*
 * Lets the signed-in user view and edit their profile as a list of rows: avatar, names, gender,
 * dates, contact details and password. onCreate reads the cached account records, builds the row
 * list once and binds it through UserInfoAdapter; each row's click opens a dialog whose confirmed
 * value goes to the server through updateAccount, and only on success updates the cache and
 * redraws that row. Avatar changes run a chain of platform activities (camera or gallery, then
 * crop), with each step's result arriving in onActivityResult. The upload then takes one of three
 * routes chosen by feature flags, and the loading dialog stays up across all of a route's network
 * steps.
 */
package com.mibetro.midrive.app.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.ObjectUploadedRequest;
import com.mibetro.midrive.app.account.PresignedUrlService;
import com.mibetro.midrive.app.account.S3UploadedService;
import com.mibetro.midrive.app.account.UploadPresignedUrlRequest;
import com.mibetro.midrive.app.account.UserInfoService;
import com.mibetro.midrive.app.api.resource.FileUploadService;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.model.DBAccountUser;
import com.mibetro.midrive.app.model.DBAccountUserInfo;
import com.mibetro.midrive.app.model.GetUploadPresignedUrl;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.DateDialog;
import com.mibetro.midrive.base.ui.view.InputDialog;
import com.mibetro.midrive.base.ui.view.SelectDialog;
import com.mibetro.midrive.base.ui.widget.CircleImageView;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen state lives in the outer class; the adapter and holder are inner classes so they can read
 * itemTypes, the account snapshots and the cache directly.
 */
public class UserInfoEditActivity extends BaseActivity {
    private ImageDisplayer imageLoader;
    private AccountCache sessionCache;
    /**
     * Row kinds in display order; a row's adapter position is its index here. It is filled once in
     * initItems and never changed afterwards, so positions captured by click handlers stay valid.
     */
    private List<Integer> itemTypes = new ArrayList<>();
    /**
     * Local snapshots of the cached profile that the rows display; an update method replaces them
     * with the cache's returned object only after the server accepts the change.
     */
    private DBAccountUserInfo userInfo;
    private DBAccountUser account;
    /**
     * avatar_tmp.png receives the camera shot, and avatar.png receives the cropped result that
     * gets uploaded; both live in the same cache directory.
     */
    public static final String AVATAR_FILE_NAME = "avatar.png";
    public static final String AVATAR_TMP_FILE_NAME = "avatar_tmp.png";
    /**
     * Request codes that onActivityResult uses to tell which step of the avatar chain has
     * returned.
     */
    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_PICK = 1;
    public static final int REQUEST_CROP = 2;
    /**
     * RecyclerView view types; each picks a different row layout in createItemViewHolder.
     */
    public static final int TYPE_EDIT = 0;
    public static final int TYPE_LABEL = 1;
    public static final int TYPE_AVATAR = 2;

    /**
     * Row kinds stored in itemTypes; onClick and bindItem switch on these, and getItemViewType
     * maps them onto the TYPE_ values.
     */
    public static final int ITEM_AVATAR = 0x00;
    public static final int ITEM_NICK_NAME = 0x01;
    public static final int ITEM_SEPARATOR = 0x02;
    public static final int ITEM_REAL_NAME = 0x03;
    public static final int ITEM_GENDER = 0x04;
    public static final int ITEM_BIRTHDAY = 0x05;
    public static final int ITEM_DRIVING_AGE = 0x06;
    public static final int ITEM_PHONE = 0x07;
    public static final int ITEM_EMAIL = 0x08;
    public static final int ITEM_PASSWORD = 0x09;
    /**
     * Formats birthdays for display as year-month-day.
     */
    private SimpleDateFormat dateFormat;
    private RecyclerView recyclerView;
    private UserInfoAdapter adapter;
    /**
     * Resolves an avatar file inside the app's disk cache under the avatar directory; the camera,
     * crop and upload steps all call it so they meet at the same paths.
     */
    public static File getAvatarFile(Context context, String filename) {
        File dir = CommonUtils.getDiskCacheDir(context, AppConfig.AVATAR_DIR);
        return new File(dir, filename);
    }

    public UserInfoEditActivity() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionCache = AccountCache.getInstance(this);
        imageLoader = ServiceProvider.getImageDisplayer(this);
        setContentView(R.layout.activity_user_edit);
        setTitle(R.string.usercenter);
        // These snapshots must load before initItems, which reads the account's mobile and email
        // to choose the contact rows.
        userInfo = sessionCache.getAccountUserInfo();
        account = sessionCache.getAccountUser();
        initItems();
        // initView creates the adapter that refreshList refreshes, so it must run first.
        initView();
        refreshList();
    }

    /**
     * Builds the row order once. With the simple profile it yields six rows, ending at driving
     * age. Otherwise birthday and driving age follow gender, then a separator and a phone or email
     * row, then password. For example, an account with a mobile yields ten rows: avatar, nick
     * name, separator, real name, gender, birthday, driving age, separator, phone, password.
     */
    private void initItems() {
        itemTypes.add(ITEM_AVATAR);
        itemTypes.add(ITEM_NICK_NAME);
        itemTypes.add(ITEM_SEPARATOR);
        itemTypes.add(ITEM_REAL_NAME);
        itemTypes.add(ITEM_GENDER);
        if (MiDrive.getInstance(this).useSimpleProfile()) {
            itemTypes.add(ITEM_DRIVING_AGE);
        } else {
            itemTypes.add(ITEM_BIRTHDAY);
            itemTypes.add(ITEM_DRIVING_AGE);
            // The mobile number wins over the email, so at most one contact row is shown even if
            // both are set.
            if (!TextUtils.isEmpty(account.getMobile())) {
                itemTypes.add(ITEM_SEPARATOR);
                itemTypes.add(ITEM_PHONE);
            } else if (!TextUtils.isEmpty(account.getEmail())) {
                itemTypes.add(ITEM_SEPARATOR);
                itemTypes.add(ITEM_EMAIL);
            } else {
                // With neither a mobile nor an email, the method leaves early and no password row
                // is added.
                return;
            }
            itemTypes.add(ITEM_PASSWORD);
        }
    }

    /**
     * Must run before refreshList, since it creates the adapter that every later notify call uses.
     */
    public void initView() {
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row count never changes while the screen is open, so fixed size holds.
        recyclerView.setHasFixedSize(true);
        adapter = new UserInfoAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebinds every row; used after an avatar upload because the avatar row reads its URL from the
     * cache.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared path for all profile edits: it shows the loading dialog and sends the given objects
     * to UserInfoService. On success it hides the dialog, shows a toast and runs callback; on
     * error it hides the dialog and shows the server message, and the cache and rows stay
     * unchanged.
     */
    public void updateAccount(DBAccountUserInfo accountUserInfo, DBAccountUser accountUser, final Runnable callback) {
        showLoading();
        UserInfoService service = new UserInfoService(this, new ResultCallback<DBAccountUserInfo>() {
            @Override
            public void onSuccess(DBAccountUserInfo result) {
                hideLoadingDialog();
                showToast(getString(R.string.change_success));
                // The callback runs only after the server accepts the change, so the cache is
                // never updated ahead of the server.
                callback.run();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToast(message);
            }
        });
        service.updateUserInfo(accountUserInfo, accountUser);
    }

    /**
     * Sends an account object carrying only the new nick name and passes null for the info object.
     * On success it stores the cache's returned account and redraws the row at position.
     */
    public void updateNickName(final String nickName, final int position) {
        DBAccountUser accountUser = new DBAccountUser();
        accountUser.setNickName(nickName);
        updateAccount(null, accountUser, new Runnable() {
            @Override
            public void run() {
                account = sessionCache.updateNickName(nickName);
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * The real name, gender, birthday and driving-age updates follow the same pattern as
     * updateNickName on the user-info object, passing null for the account.
     */
    public void updateRealName(final String realName, final int position) {
        DBAccountUserInfo accountUserInfo = new DBAccountUserInfo();
        accountUserInfo.setRealName(realName);
        updateAccount(accountUserInfo, null, new Runnable() {
            @Override
            public void run() {
                userInfo = sessionCache.updateRealName(realName);
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Gender codes come from onClick: 1 for the first (male) choice, 2 for the second.
     */
    public void updateGender(final short gender, final int position) {
        DBAccountUserInfo accountUserInfo = new DBAccountUserInfo();
        accountUserInfo.setGender(gender);
        updateAccount(accountUserInfo, null, new Runnable() {
            @Override
            public void run() {
                userInfo = sessionCache.updateGender(gender);
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * dateTime is a millisecond instant built in onClick from the picked day.
     */
    public void updateBirthday(final long dateTime, final int position) {
        DBAccountUserInfo accountUserInfo = new DBAccountUserInfo();
        accountUserInfo.setBirthday(dateTime);
        updateAccount(accountUserInfo, null, new Runnable() {
            @Override
            public void run() {
                userInfo = sessionCache.updateBirthday(dateTime);
                adapter.notifyItemChanged(position);
            }
        });
    }

    public void updateDrivingExperience(final long dateTime, final int position) {
        DBAccountUserInfo accountUserInfo = new DBAccountUserInfo();
        accountUserInfo.setDrivingExperience(dateTime);
        updateAccount(accountUserInfo, null, new Runnable() {
            @Override
            public void run() {
                userInfo = sessionCache.updateDrivingExperience(dateTime);
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Storage permission is requested before anything else; only once it is granted does the
     * source dialog appear.
     */
    public void changeAvatar() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                showAvatarSourceDialog();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Offers two choices whose list order drives the branch in the listener below.
     */
    public void showAvatarSourceDialog() {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.take_photo));
        items.add(getString(R.string.fetch_from_gallery));

        SelectDialog dialog = new SelectDialog(this);
        dialog.setTitle(getString(R.string.usercenter_set_avator));
        dialog.setItems(items);
        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Index 0 is the take-photo entry, which needs the camera permission first; the
                // gallery path needs no extra permission here.
                if (position == 0) {
                    requestCameraPermission();
                } else {
                    openGallery();
                }
            }
        });
        dialog.show();

    }

    public void requestCameraPermission() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                openCamera();
            }
        }, null, Manifest.permission.CAMERA);
    }

    /**
     * Asks a camera app to write its full-size photo into avatar_tmp.png instead of returning a
     * thumbnail. onActivityResult then reads that same file.
     */
    public void openCamera() {
        File avatarTmpFile = getAvatarFile(this, AVATAR_TMP_FILE_NAME);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", avatarTmpFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(avatarTmpFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.cant_open));
        }
    }

    /**
     * Lets the user pick an image from the shared media store; the chosen URI comes back in the
     * result intent's data.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.cant_open));
        }
    }

    /**
     * Starts a crop activity on the chosen image and asks it to write a square PNG straight into
     * avatar.png. When the crop returns OK, onActivityResult starts the upload.
     */
    public void cropAvatar(Uri sourceUri) {
        File avatarFile = getAvatarFile(this, AVATAR_FILE_NAME);

        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The source may be a FileProvider URI from openCamera, so the crop app is granted
            // read access to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        // With return-data false the cropped bitmap is not sent back in the intent; the output
        // extra names the file to write instead.
        intent.putExtra("return-data", false);
        // Aspect 1:1 and output 200 by 200 give a fixed-size square avatar.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("output", Uri.fromFile(avatarFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        try {
            startActivityForResult(intent, REQUEST_CROP);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.cant_open));
        }
    }

    /**
     * Runs after a crop and does nothing if avatar.png is missing. The "cdn-qiniu" flag is checked
     * first, then "cdn-s3", and the presigned default route is used when neither is set, so the
     * first matching flag decides.
     */
    public void uploadAvatar() {
        final File avatarFile = getAvatarFile(this, AVATAR_FILE_NAME);
        if (avatarFile.exists()) {
            showLoading();
            if (MiDrive.getInstance(this).shouldHandleEvent("cdn-qiniu")) {
                FileUploadService uploadService = new FileUploadService(this, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        hideLoadingDialog();
                        showToast(getString(R.string.change_success));
                        // The upload service returns the new image URL; storing it in the cache
                        // and rebinding every row is what makes the avatar row show it.
                        sessionCache.updateFaceImageUrl(result);
                        refreshList();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        hideLoadingDialog();
                        showToast(message);
                    }
                });
                uploadService.uploadFile(avatarFile);
            } else if (MiDrive.getInstance(this).shouldHandleEvent("cdn-s3")) {
                uploadAvatarToS3();
            } else {
                uploadAvatarToDefault();
            }
        }
    }

    /**
     * Step one of the "cdn-s3" route: request a presigned URL, then hand it to putAvatarToS3Url.
     * An error here ends the route and hides the loading dialog.
     */
    public void uploadAvatarToS3() {
        PresignedUrlService service = new PresignedUrlService(this, new ResultCallback<GetUploadPresignedUrl>() {
            @Override
            public void onSuccess(GetUploadPresignedUrl result) {
                putAvatarToS3Url(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToast(message);
            }
        });
        service.requestPresignedUrl(1);
    }

    /**
     * Step two: PUT the file bytes to the presigned URL on a new thread, then report the upload
     * through commitS3Avatar.
     */
    public void putAvatarToS3Url(final GetUploadPresignedUrl presignedUrl) {
        final File avatarFile = UserInfoEditActivity.getAvatarFile(this, UserInfoEditActivity.AVATAR_FILE_NAME);
        // With no file or no URL there is nothing to send, so only the loading dialog is closed.
        if (!avatarFile.exists() || presignedUrl == null) {
            hideLoadingDialog();
        } else {
            // Network I/O cannot run on the main thread, so the upload runs on its own thread and
            // UI work is posted back through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The hash is taken before upload so the commit step can report it with the
                    // object key.
                    String md5 = CommonUtils.getFileMd5(avatarFile);
                    FileInputStream inputStream = null;
                    HttpURLConnection urlConnection = null;
                    try {
                        inputStream = new FileInputStream(avatarFile);
                        URL url = new URL(presignedUrl.getPresignedUrl());
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        // The body is streamed in 4096-byte chunks and the output is closed before
                        // getResponseCode, which completes the request and reads the status.
                        urlConnection.setRequestMethod("PUT");

                        OutputStream outputStream = urlConnection.getOutputStream();
                        byte buffer[] = new byte[4096];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                        outputStream.close();
                        int response = urlConnection.getResponseCode();

                        // Any 2xx status counts as stored, for example 200 or 204; anything else,
                        // such as 403, ends with a network-error toast.
                        if (response >= 200 && response < 300) {
                            // On success the commit request starts from this worker thread; its
                            // callback ends the route.
                            commitS3Avatar(presignedUrl, md5);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingDialog();
                                    showToast(getString(R.string.net_error));
                                }
                            });
                        }

                    } catch (MalformedURLException e) {
                        // All three failure types end the same way, with the loading dialog closed
                        // and a network-error toast on the main thread.
                        e.printStackTrace();
                        postUploadError();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                        postUploadError();
                    } catch (IOException e) {
                        e.printStackTrace();
                        postUploadError();
                    } finally {
                        // Runs on every outcome so the file stream and the connection are released
                        // even after an error.
                        try {
                            inputStream.close();
                        } catch (Exception e) {

                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * Posts to the main thread because it is called from the upload threads, where dialogs and
     * toasts must not be touched.
     */
    private void postUploadError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoadingDialog();
                showToast(getString(R.string.net_error));
            }
        });
    }

    /**
     * Step three: reports the object key, presigned URL and MD5. On success the returned URL goes
     * into the cache and the list is redrawn; the loading dialog opened in uploadAvatar closes in
     * both branches.
     */
    public void commitS3Avatar(GetUploadPresignedUrl presignedUrl, String md5) {
        S3UploadedService service = new S3UploadedService(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                hideLoadingDialog();
                showToast(getString(R.string.change_success));
                sessionCache.updateFaceImageUrl(result);
                refreshList();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToast(message);
            }
        });
        service.reportUploaded(presignedUrl.getObjectKey(), presignedUrl.getPresignedUrl(), md5, 1);
    }

    /**
     * The default route follows the same three steps as the S3 route, but uses
     * UploadPresignedUrlRequest for the URL and ObjectUploadedRequest for the commit.
     */
    public void uploadAvatarToDefault() {
        UploadPresignedUrlRequest service = new UploadPresignedUrlRequest(this, new ResultCallback<GetUploadPresignedUrl>() {
            @Override
            public void onSuccess(GetUploadPresignedUrl result) {
                putAvatarToDefaultUrl(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToast(message);
            }
        });
        service.requestUploadUrl(1);
    }

    public void putAvatarToDefaultUrl(final GetUploadPresignedUrl presignedUrl) {
        final File avatarFile = UserInfoEditActivity.getAvatarFile(this, UserInfoEditActivity.AVATAR_FILE_NAME);
        if (!avatarFile.exists() || presignedUrl == null) {
            hideLoadingDialog();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String md5 = CommonUtils.getFileMd5(avatarFile);
                    FileInputStream inputStream = null;
                    HttpURLConnection urlConnection = null;
                    try {
                        inputStream = new FileInputStream(avatarFile);
                        URL url = new URL(presignedUrl.getPresignedUrl());
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // Unlike the S3 route, this PUT sends an empty Content-type request
                        // property; the rest of the upload is identical.
                        urlConnection.setRequestProperty("Content-type", "");
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("PUT");

                        OutputStream outputStream = urlConnection.getOutputStream();
                        byte buffer[] = new byte[4096];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                        outputStream.close();
                        int response = urlConnection.getResponseCode();

                        if (response >= 200 && response < 300) {
                            commitDefaultAvatar(presignedUrl, md5);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingDialog();
                                    showToast(getString(R.string.net_error));
                                }
                            });
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        postUploadError();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                        postUploadError();
                    } catch (IOException e) {
                        e.printStackTrace();
                        postUploadError();
                    } finally {
                        try {
                            inputStream.close();
                        } catch (Exception e) {

                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                }
            }).start();
        }
    }

    public void commitDefaultAvatar(GetUploadPresignedUrl presignedUrl, String md5) {
        ObjectUploadedRequest request = new ObjectUploadedRequest(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                hideLoadingDialog();
                showToast(getString(R.string.change_success));
                sessionCache.updateFaceImageUrl(result);
                refreshList();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToast(message);
            }
        });
        request.reportUploaded(presignedUrl.getObjectKey(), presignedUrl.getPresignedUrl(), md5, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // Tells the media scanner about the new photo file so other apps can see it.
            MediaScannerConnection.scanFile(this, new String[]{getAvatarFile(this, AVATAR_TMP_FILE_NAME).getAbsolutePath()}, null, null);
            File avatarTmpFile = getAvatarFile(this, AVATAR_TMP_FILE_NAME);
            Uri uri;
            // Builds the URI the same way openCamera did, so the crop app can read the photo on
            // Android N and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", avatarTmpFile);
            } else {
                uri = Uri.fromFile(avatarTmpFile);
            }
            cropAvatar(uri);
        } else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            // The gallery result's data URI feeds the crop directly.
            cropAvatar(data.getData());
        } else if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
            uploadAvatar();
        }
    }

    /**
     * Row count and view type come from itemTypes; every view type uses the same holder class, and
     * binding is delegated to it.
     */
    public class UserInfoAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemViewHolder only ever creates UserInfoViewHolder
            // instances.
            bindItemViewHolder((UserInfoViewHolder) holder, position);
        }

        /**
         * Picks the row layout by view type; any type other than edit or label falls through to
         * the avatar layout.
         */
        public UserInfoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            UserInfoViewHolder holder;
            if (viewType == TYPE_EDIT) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userinfo_edit, parent, false);
                holder = new UserInfoViewHolder(itemView);
            } else if (viewType == TYPE_LABEL) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userinfo_label, parent, false);
                holder=new UserInfoViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userinfo_edit_avatar, parent, false);
                holder = new UserInfoViewHolder(itemView);
            }
            return holder;
        }

        public void bindItemViewHolder(UserInfoViewHolder holder, int position) {
            holder.bindItem(position);
        }
        @Override
        public int getItemCount() {
            return itemTypes.size();
        }

        /**
         * Separators become label rows, the avatar becomes the avatar row, and every other kind is
         * an editable row.
         */
        @Override
        public int getItemViewType(int position) {
            if (itemTypes.get(position) == ITEM_SEPARATOR) {
                return TYPE_LABEL;
            } else if (itemTypes.get(position) == ITEM_AVATAR) {
                return TYPE_AVATAR;
            }
            return TYPE_EDIT;
        }
    }

    /**
     * Looks up the same five views in every layout; each bind branch touches only the views its
     * row type uses.
     */
    public class UserInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView avatarView;
        TextView titleView;
        TextView detailView;
        View dividerView;
        View arrowView;

        public UserInfoViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            detailView = itemView.findViewById(R.id.detail);
            dividerView = itemView.findViewById(R.id.divider);
            arrowView = itemView.findViewById(R.id.list_arrow);
            avatarView = itemView.findViewById(R.id.user_avatar);
        }

        /**
         * Holders are recycled between rows, so each branch sets its own text, hint, arrow,
         * divider and click listener.
         */
        public void bindItem(int position) {
            final int viewType = adapter.getItemViewType(position);
            // The avatar row gets its title, image and click handler only when the cached account
            // exists; otherwise it falls to the last branch and loses its click listener.
            if (viewType == TYPE_AVATAR && sessionCache.getAccountUser() != null) {
                titleView.setText(R.string.avatar);
                // Reads the cache instead of the userInfo snapshot, because an avatar upload
                // updates the cache alone and then calls refreshList.
                String avatarUrl = sessionCache.getAccountUserInfo().getFaceImageUrl();
                // An empty URL leaves the image view as it was.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Logger.debug("USerInfoAvt","avatarUrl = "+avatarUrl);
                    imageLoader.displayThumbnailRefresh(avatarUrl, avatarView, false);
                }
                itemView.setOnClickListener(this);
            } else if (viewType == TYPE_EDIT) {
                // The editable row's kind selects its title, its value and whether the arrow
                // shows.
                final int type = itemTypes.get(position);
                if (type == ITEM_NICK_NAME) {
                    titleView.setText(R.string.nick_name);
                    arrowView.setVisibility(View.VISIBLE);
                    // Missing values show empty text with an edit hint, so recycled rows never
                    // keep another row's value.
                    if (account == null || TextUtils.isEmpty(account.getNickName())) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        detailView.setText(account.getNickName());
                    }
                } else if (type == ITEM_REAL_NAME) {
                    titleView.setText(R.string.name);
                    arrowView.setVisibility(View.VISIBLE);
                    if (userInfo == null || TextUtils.isEmpty(userInfo.getRealName())) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        detailView.setText(userInfo.getRealName());
                    }
                } else if (type == ITEM_GENDER) {
                    titleView.setText(R.string.gender);
                    arrowView.setVisibility(View.VISIBLE);
                    if (userInfo == null || userInfo.getGender() == null) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        // Code 1 shows male; any other stored code shows female.
                        detailView.setText(userInfo.getGender() == 1 ? R.string.male : R.string.female);
                    }
                } else if (type == ITEM_BIRTHDAY) {
                    titleView.setText(R.string.birthday);
                    arrowView.setVisibility(View.VISIBLE);
                    if (userInfo == null || userInfo.getBirthday() == null) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        detailView.setText(dateFormat.format(new Date(userInfo.getBirthday())));
                    }
                } else if (type == ITEM_DRIVING_AGE) {
                    titleView.setText(R.string.drive_age);
                    arrowView.setVisibility(View.VISIBLE);
                    if (userInfo == null || userInfo.getDrivingExperience() == null) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        // Full years elapsed since the driving experience start date
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(userInfo.getDrivingExperience());
                        int eYear = calendar.get(Calendar.YEAR);
                        int eMonth = calendar.get(Calendar.MONTH);
                        int eDay = calendar.get(Calendar.DAY_OF_MONTH);

                        calendar.setTimeInMillis(System.currentTimeMillis());
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);

                        // Counts whole years, subtracting one while this year's anniversary of the
                        // start day is still ahead. For example, a start three calendar years back
                        // whose day of month is still ahead in the current month gives 3 − 1 = 2.
                        int age;
                        if (month > eMonth) {
                            age = year - eYear;
                        } else if (month == eMonth) {
                            if (day >= eDay) {
                                age = year - eYear;
                            } else {
                                age = year - eYear - 1;
                            }
                        } else {
                            age = year - eYear - 1;
                        }
                        // A start less than one full year ago, or in the future, shows the
                        // less-than-one-year text.
                        if (age < 1) {
                            detailView.setText(getString(R.string.usercenter_driveage_less_then_one));
                        } else {
                            detailView.setText(getString(R.string.several_years, String.valueOf(age)));
                        }
                    }
                } else if (type == ITEM_PHONE) {
                    titleView.setText(R.string.phone_number);
                    arrowView.setVisibility(View.GONE);
                    if (account == null || TextUtils.isEmpty(account.getMobile())) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        detailView.setText(account.getMobile());
                    }
                } else if (type == ITEM_EMAIL) {
                    titleView.setText(R.string.email);
                    arrowView.setVisibility(View.GONE);
                    if (account == null || TextUtils.isEmpty(account.getEmail())) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        detailView.setText(account.getEmail());
                    }
                } else if (type == ITEM_PASSWORD) {
                    titleView.setText(R.string.password);
                    arrowView.setVisibility(View.VISIBLE);
                    // The row never displays the password itself; when one exists it shows a
                    // modify label.
                    if (account == null || TextUtils.isEmpty(account.getPassWord())) {
                        detailView.setText("");
                        detailView.setHint(getString(R.string.edit_empty));
                    } else {
                        detailView.setText(getString(R.string.modify));
                    }
                }
                // Shows the divider only when another editable row follows. For example, a row
                // directly above a separator, or the last row, hides it.
                if (position < itemTypes.size() - 1 && itemTypes.get(position + 1) != ITEM_SEPARATOR) {
                    dividerView.setVisibility(View.VISIBLE);
                } else {
                    dividerView.setVisibility(View.GONE);
                }
                itemView.setOnClickListener(this);
            }else{
                // Label rows, and an avatar row without a cached account, get no click handling.
                itemView.setOnClickListener(null);
            }

        }

        @Override
        public void onClick(View v) {
            // The current adapter position is used as the itemTypes index and is captured for the
            // update callbacks, which redraw that row.
            final int position=getAdapterPosition();
            int tag = itemTypes.get(position);
            switch (tag) {
                case ITEM_AVATAR: {
                    changeAvatar();
                    break;
                }
                case ITEM_NICK_NAME: {
                    if (account != null) {
                        InputDialog dialog = new InputDialog(UserInfoEditActivity.this);
                        dialog.setTitle(getString(R.string.usercenter_set_nick));
                        if (!TextUtils.isEmpty(account.getNickName())) {
                            dialog.setText(account.getNickName());
                        }
                        dialog.setHint(getString(R.string.usercenter_set_nick_hint));
                        // Names are limited to 20 characters by the input dialog.
                        dialog.setMaxLength(20);
                        dialog.setListener(new InputDialog.OnInputConfirmedListener() {
                            @Override
                            public void onInputConfirmed(String value) {
                                // An empty entry or the unchanged name sends nothing to the
                                // server.
                                if (!TextUtils.isEmpty(value) && !value.equals(account.getNickName())) {
                                    updateNickName(value, position);
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                }
                case ITEM_REAL_NAME: {
                    if (userInfo != null) {
                        InputDialog dialog = new InputDialog(UserInfoEditActivity.this);
                        dialog.setTitle(getString(R.string.usercenter_set_name));
                        if (!TextUtils.isEmpty(userInfo.getRealName())) {
                            dialog.setText(userInfo.getRealName());
                        }
                        dialog.setHint(getString(R.string.usercenter_set_name_hint));
                        dialog.setMaxLength(20);
                        dialog.setListener(new InputDialog.OnInputConfirmedListener() {
                            @Override
                            public void onInputConfirmed(String value) {
                                if (!TextUtils.isEmpty(value) && !value.equals(userInfo.getRealName())) {
                                    updateRealName(value, position);
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                }
                case ITEM_GENDER: {
                    if (userInfo != null) {
                        SelectDialog selectDialog = new SelectDialog(UserInfoEditActivity.this);
                        selectDialog.setTitle(getString(R.string.usercenter_set_gender));

                        // Maps the stored code to a list index (1 to 0, any other code to 1) and
                        // leaves no pre-selection, -1, when gender is unset.
                        int selectedPosition = -1;
                        if (userInfo.getGender() != null) {
                            if (userInfo.getGender() == 1) {
                                selectedPosition = 0;
                            } else {
                                selectedPosition = 1;
                            }
                        }
                        List<String> items = new ArrayList<>();
                        items.add(getString(R.string.male));
                        items.add(getString(R.string.female));
                        selectDialog.setItemsWithSelection(items, selectedPosition);

                        final int selectedIndex = selectedPosition;
                        selectDialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int i) {
                                // Picking the entry that is already selected sends nothing; with
                                // no pre-selection, any pick triggers an update.
                                if (i != selectedIndex) {
                                    short gender;
                                    if (i == 0) {
                                        gender = 1;
                                    } else {
                                        gender = 2;
                                    }
                                    updateGender(gender, position);
                                }
                            }
                        });

                        selectDialog.show();
                    }
                    break;
                }
                case ITEM_BIRTHDAY: {
                    if (userInfo != null) {
                        DateDialog dateDialog = new DateDialog(UserInfoEditActivity.this);
                        dateDialog.setTitle(getString(R.string.usercenter_set_birthday));
                        if (userInfo.getBirthday() != null) {
                            dateDialog.setDate(userInfo.getBirthday());
                        }
                        dateDialog.setListener(new DateDialog.OnDateSelectedListener() {

                            @Override
                            public void onDateSelected(int year, int month, int day) {
                                Calendar calendar = Calendar.getInstance();
                                // Starting from epoch 0 makes the fields that set() does not touch
                                // the same every time, so one picked day always yields the same
                                // millisecond value. The month is shifted down by one to
                                // Calendar's zero-based months.
                                calendar.setTimeInMillis(0);
                                calendar.set(year, month - 1, day);
                                long time = calendar.getTimeInMillis();
                                // Sends an update only when no birthday is stored or the picked
                                // instant differs from it.
                                if(userInfo.getBirthday()==null
                                        ||userInfo.getBirthday().longValue()!=time){
                                    updateBirthday(time, position);
                                }
                            }
                        });
                        dateDialog.show();
                    }
                    break;
                }
                case ITEM_DRIVING_AGE: {
                    if (userInfo != null) {
                        DateDialog dateDialog = new DateDialog(UserInfoEditActivity.this);
                        dateDialog.setTitle(getString(R.string.usercenter_set_driveage));
                        if (userInfo.getDrivingExperience() != null) {
                            dateDialog.setDate(userInfo.getDrivingExperience());
                        }

                        dateDialog.setListener(new DateDialog.OnDateSelectedListener() {
                            @Override
                            public void onDateSelected(int year, int month, int day) {
                                Calendar calendar = Calendar.getInstance();
                                // Builds the start instant the same way as the birthday, so the
                                // equality check below can recognise an unchanged pick.
                                calendar.setTimeInMillis(0);
                                calendar.set(year, month - 1, day);
                                long time = calendar.getTimeInMillis();
                                calendar.setTimeInMillis(System.currentTimeMillis());

                                int eYear = calendar.get(Calendar.YEAR);
                                int eMonth = calendar.get(Calendar.MONTH);
                                int eDay = calendar.get(Calendar.DAY_OF_MONTH);
                                // Sends an update only when no start date is stored or the picked
                                // instant differs from it.
                                if(userInfo.getDrivingExperience()==null
                                        ||userInfo.getDrivingExperience().longValue()!=time){
                                    updateDrivingExperience(time, position);
                                }


                            }
                        });
                        dateDialog.show();
                    }
                    break;
                }
                // Phone and email rows are display-only; clicking them does nothing.
                case ITEM_PHONE: {
                    break;
                }
                case ITEM_EMAIL: {
                    break;
                }
                case ITEM_PASSWORD: {
                    Intent intent = new Intent(UserInfoEditActivity.this, PasswordResetActivity.class);
                    // Passes the mobile if there is one, otherwise the email, to the password
                    // screen.
                    if (!TextUtils.isEmpty(account.getMobile())) {
                        intent.putExtra("mobile", account.getMobile());
                    } else if (!TextUtils.isEmpty(account.getEmail())) {
                        intent.putExtra("email", account.getEmail());
                    }
                    startActivity(intent);
                    break;
                }
            }
        }
    }
}
