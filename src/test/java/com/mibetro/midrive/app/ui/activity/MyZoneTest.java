package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.ui.activity.HomeTest.dialogMessage;
import static com.mibetro.midrive.app.ui.activity.HomeTest.named;
import static com.mibetro.midrive.app.ui.activity.HomeTest.settle;
import static com.mibetro.midrive.app.ui.activity.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.qiniu.QiniuUploadService;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.activity.gallery.LocalGalleryActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZonePhotoActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZonePublishDialogActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneVideoActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishLocationActivity;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.mijia.app.wxapi.WXEntryActivity;
import com.mibetro.mijia.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.handler.UMWXHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;

/**
 * M6-M15: My Zone, publishing photo and video posts, viewing and replying to posts, share and
 * pay, against the cloud stand-in (uploads and feeds) and the WeChat / Alipay stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MyZoneTest {
    CloudServer cloud;
    final JSONObject account = new JSONObject();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void login() throws Exception {
        cloud = CloudServer.start(18080);
        account.put("userID", 30001L);
        account.put("agreementVersion", 1);
        account.put("nickName", "Ann");
        cloud.accounts.put(30001L, account);
        UserToken token = new UserToken();
        token.token = cloud.issueToken(account);
        token.guideStatus = 1;
        UserTokenStore.getInstance(app).saveUserToken(token);
        // The upload service is reached by bindService; the host binds what the manifest names.
        Intent bind = new Intent("com.mibetro.midrive.action.qiniuuploadservice").setPackage(app.getPackageName());
        String service = app.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service),
                Robolectric.setupService(QiniuUploadService.class).onBind(bind));
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("standin.amap.location");
    }

    static File image(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A gallery row, as the gallery hands it to PublishActivity. */
    static DBLocalMediaItem item(File file, short type) {
        DBLocalMediaItem item = new DBLocalMediaItem();
        item.setName(file.getName());
        item.setPath(file.getPath());
        item.setType(type);
        item.setCreateTimeStamp(1_700_000_000_000L);
        item.setDeviceType(99);
        item.setDeviceModule(99001);
        item.setChannel(1L);
        item.setDeviceId("dev1");
        return item;
    }

    MyZoneActivity zone() throws InterruptedException {
        MyZoneActivity zone = Robolectric.buildActivity(MyZoneActivity.class).setup().get();
        settle();
        return zone;
    }

    /** Publishes on a mobile network: the size question is answered yes. */
    static void publish(PublishActivity publish) throws InterruptedException {
        publish.findViewById(R.id.publish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        settle();
        settle();
    }

    static PublishActivity pictures(MyZoneActivity zone, DBLocalMediaItem... pictures) {
        PublishActivity.launchPictures(zone, pictures);
        return Robolectric.buildActivity(PublishActivity.class, started(PublishActivity.class)).setup().get();
    }

    // M7, M6: drawer > My Zone, whose empty row asks photo or video and opens the gallery to pick
    @Test
    public void drawerOpensMyZoneWhoseEmptyRowPicksPhotosToPublish() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        home.findViewById(R.id.title_bar_user).performClick();
        DrawerLayout drawer = home.findViewById(R.id.id_drawer_layout);
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        settle();
        ((View) named(home, home.getString(R.string.my_zone)).getParent()).performClick();
        MyZoneActivity zone = Robolectric.buildActivity(MyZoneActivity.class, started(MyZoneActivity.class)).setup().get();
        settle();
        RecyclerView list = zone.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        MyZonePublishDialogActivity choose = Robolectric.buildActivity(MyZonePublishDialogActivity.class, started(MyZonePublishDialogActivity.class)).setup().get();
        settle();
        choose.findViewById(R.id.p_photo).performClick();
        settle();
        Intent gallery = started(LocalGalleryActivity.class);
        assertTrue(gallery.getBooleanExtra("myzone_pickPhoto", false));
        assertEquals(9, gallery.getIntExtra("pickPhotoLimit", 0));
        assertTrue(choose.isFinishing());
    }

    // M9, M8, M7: two pictures and the place found, uploaded and posted, then listed in My Zone
    @Test
    public void photoPostWithTwoPicturesAndAPlaceShowsInMyZone() throws Exception {
        System.setProperty("standin.amap.location", "31.230416,121.473701");
        PublishActivity publish = pictures(zone(), item(image("a.jpg"), (short) 1), item(image("b.jpg"), (short) 1));
        publish.findViewById(R.id.location).performClick();
        PublishLocationActivity place = Robolectric.buildActivity(PublishLocationActivity.class, started(PublishLocationActivity.class)).setup().get();
        settle();
        place.findViewById(R.id.send_location).performClick();
        shadowOf(publish).receiveResult(new Intent(publish, PublishLocationActivity.class), Activity.RESULT_OK, shadowOf(place).getResultIntent());
        ((EditText) publish.findViewById(R.id.text_content)).setText("Sunset");
        publish(publish);

        JSONObject feed = account.getJSONArray("feeds").getJSONObject(0);
        assertEquals("Sunset", feed.getString("text"));
        List<String> pics = JSON.parseArray(feed.getString("picIdList"), String.class);
        assertEquals(2, pics.size());
        for (Object upload : account.getJSONObject("uploads").values()) {
            assertEquals("31.230416", ((JSONObject) upload).getString("coordinatesLat"));
            assertEquals(image("c.jpg").length(), ((JSONObject) upload).getLongValue("size"));
        }
        MyZoneActivity zone = Robolectric.buildActivity(MyZoneActivity.class, started(MyZoneActivity.class)).setup().get();
        settle();
        RecyclerView list = zone.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView poi = list.getChildAt(2).findViewById(R.id.poi);
        assertEquals(((JSONObject) account.getJSONObject("uploads").values().iterator().next()).getString("poi"), poi.getText().toString());
    }

    static JSONObject upload(JSONObject account, String objectId) {
        for (Object upload : account.getJSONObject("uploads").values()) {
            if (objectId.equals(((JSONObject) upload).getString("objectId"))) return (JSONObject) upload;
        }
        throw new AssertionError("no upload " + objectId);
    }

    // M10: the trim screen gives the clip; the post survives a recreation and is kept locally too
    @Test
    public void videoPostGoesThroughTheTrimScreen() throws Exception {
        File clip = image("clip.mp4");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        PublishActivity.launchVideo(zone(), item(clip, (short) 0));
        ActivityController<PublishActivity> controller = Robolectric.buildActivity(PublishActivity.class, started(PublishActivity.class)).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        Intent trim = request.intent;
        Class<? extends Activity> screen = Class.forName(app.getPackageManager().resolveActivity(trim, 0).activityInfo.name).asSubclass(Activity.class);
        Activity trimmer = Robolectric.buildActivity(screen, trim).setup().get();
        trimmer.findViewById(R.id.title_bar_next).performClick();
        settle();
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(trimmer).getResultIntent());
        controller.recreate();
        controller.get().findViewById(R.id.op_save).performClick();
        publish(controller.get());

        JSONObject video = upload(account, account.getJSONArray("feeds").getJSONObject(0).getString("videoId"));
        assertEquals(12000, video.getLongValue("endTime") - video.getLongValue("startTime"));
        assertEquals(720, video.getIntValue("height"));
        assertEquals(99, video.getIntValue("deviceType"));
        assertEquals(clip.length(), video.getLongValue("size"));
        boolean thumb = false;
        for (Object o : account.getJSONObject("uploads").values()) {
            thumb |= video.getString("fileName").equals(((JSONObject) o).getString("referKey")) && ((JSONObject) o).containsKey("size");
        }
        assertTrue(thumb);
        started(MyZoneActivity.class);
        DBLocalMediaItem saved = com.mibetro.midrive.app.config.LocalMediaCache.getInstance(app).getLocalMediaItem(video.getString("localName"));
        assertEquals(2, saved.getFrom().intValue());
        assertTrue(new File(saved.getPath()).exists());
    }
}
