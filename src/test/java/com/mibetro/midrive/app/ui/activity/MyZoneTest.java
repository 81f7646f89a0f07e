/*
 * Drives the My Zone screens end to end under Robolectric against a local cloud server that holds
 * one logged-in account, whose JSON "uploads" and "feeds" the tests either seed before a screen
 * loads or read after the app has talked to the server. Helpers chain the app's own screens by
 * building each next activity from the intent the previous one started, then letting the main
 * looper and pending requests settle before asserting. The photo path runs record, gallery,
 * pictures and publish in that order; the video path adds the trim screen in trimmedClip.
 * Post-viewing tests instead write an upload and a feed into the account with post, then open it
 * through zone and openFirstPost.
 */
package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.ui.activity.HomeTest.dialogMessage;
import static com.mibetro.midrive.app.ui.activity.HomeTest.named;
import static com.mibetro.midrive.app.ui.activity.HomeTest.settle;
import static com.mibetro.midrive.app.ui.activity.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.api.qiniu.QiniuUploadService;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.activity.gallery.LocalGalleryActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZonePhotoActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZonePublishDialogActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneVideoActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishLocationActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishPhotoViewerActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishVideoViewerActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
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
    /**
     * Started fresh before each test on port 18080 and stopped after it; the share test expects
     * that same port in the post's page address.
     */
    CloudServer cloud;
    /**
     * The logged-in user's record as the server holds it: tests read the feeds, uploads and
     * replies the app produced straight from this object, and put seeded uploads and feeds into it
     * before a screen loads.
     */
    final JSONObject account = new JSONObject();
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers the account with the server, then saves a UserToken carrying a server-issued token
     * and the same userID, 30001, so requests the app makes are matched to this account.
     */
    @Before
    public void login() throws Exception {
        cloud = CloudServer.start(18080);
        account.put("userID", 30001L);
        account.put("agreementVersion", 1);
        account.put("nickName", "Ann");
        cloud.accounts.put(30001L, account);
        UserToken token = new UserToken();
        token.token = cloud.issueToken(account);
        token.userID = 30001L;
        token.guideStatus = 1;
        UserTokenStore.getInstance(app).saveUserToken(token);
        // The upload service is reached by bindService; the host binds what the manifest names.
        Intent bind = new Intent("com.mibetro.midrive.action.qiniuuploadservice").setPackage(app.getPackageName());
        String service = app.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        // Robolectric does not start bound services by itself, so this maps the intent to a
        // service set up here, and bindService hands back that service's onBind binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service),
                Robolectric.setupService(QiniuUploadService.class).onBind(bind));
    }

    @After
    public void stopCloud() {
        cloud.stop();
        // System properties outlive the test instance, so the location set by one test is cleared
        // here before the next one runs.
        System.clearProperty("standin.amap.location");
    }

    /**
     * Writes a small real JPEG, 64 by 48 at quality 90, under DCIM on external storage, creating
     * the folder first, so later size checks compare against an actual file length.
     */
    static File image(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A file as a device download leaves it: under DCIM, with its row in the local gallery. */
    File record(String name, short type) throws Exception {
        File file = image(name);
        // The app opens its database on a background task at start; rows are written after it.
        GalleryTest.awaitBackgroundTasks();
        ((MiDrive) app).onRecordEventExtended(name, file.getPath(), type, file.length(), 1_700_000_000_000L, 1L, 99001, 99, "dev1", false, 1);
        return file;
    }

    /** The gallery in the pick mode (myzone_pickPhoto or myzone_pickVideo) that My Zone's publish dialog opens. */
    LocalGalleryActivity gallery(String mode) throws Exception {
        // Granted before setup so the screen starts with storage access in place.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocalGalleryActivity gallery = Robolectric.buildActivity(LocalGalleryActivity.class, new Intent()
                .putExtra(mode, true).putExtra(LocalGalleryActivity.PICK_PHOTO_LIMIT, 9)).setup().get();
        // Waiting for background work and then settling lets the grid fill before callers reach
        // into its children.
        GalleryTest.awaitBackgroundTasks();
        settle();
        return gallery;
    }

    MyZoneActivity zone() throws InterruptedException {
        // Built directly rather than from a drawer tap, then held until its feed request is
        // answered and shown.
        MyZoneActivity zone = Robolectric.buildActivity(MyZoneActivity.class).setup().get();
        loaded();
        return zone;
    }

    /** Lets the screen's requests be answered and their replies shown. */
    static void loaded() throws InterruptedException {
        // Settling first lets the screen send its requests; settling again after they are answered
        // lets the reply callbacks run on the main looper.
        settle();
        StandInSession.awaitRequests();
        settle();
    }

    /** Publishes on a mobile network: the size question is answered yes; waits until the post is made or refused. */
    static void publish(PublishActivity publish) throws InterruptedException {
        publish.findViewById(R.id.publish).performClick();
        // The question dialog is kept so the wait below can tell a later MessageDialog, the
        // refusal, apart from it.
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        asked.findViewById(R.id.btn_right).performClick();
        // Polls every 50 ms until the screen finishes, meaning posted, or until a different
        // MessageDialog replaces the question, meaning refused, as in the upload-limit test.
        StandInSession.await("published or refused", Duration.ofMillis(50), () -> publish.isFinishing()
                || ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog() instanceof MessageDialog);
        settle();
    }

    /** The pictures recorded, all picked in the gallery, which hands them to PublishActivity. */
    PublishActivity pictures(String... names) throws Exception {
        for (String name : names) record(name, (short) 1);
        LocalGalleryActivity gallery = gallery(LocalGalleryActivity.MYZONE_PICK_PHOTO);
        RecyclerView grid = GalleryTest.page(gallery, 0);
        // Tapping starts at child 1, so with two names children 1 and 2 are picked and child 0 is
        // left alone.
        for (int row = 1; row <= names.length; row++) grid.getChildAt(row).performClick();
        // The title bar option confirms the picks; the gallery then starts PublishActivity, whose
        // intent is taken with started.
        gallery.findViewById(R.id.select_mode_title_bar_option).performClick();
        return Robolectric.buildActivity(PublishActivity.class, started(PublishActivity.class)).setup().get();
    }

    // M7, M6: drawer > My Zone, whose empty row asks photo or video and opens the gallery to pick
    @Test
    public void drawerOpensMyZoneWhoseEmptyRowPicksPhotosToPublish() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        HomeTest.openDrawer(home);
        ((View) named(home, home.getString(R.string.my_zone)).getParent()).performClick();
        // Built from the intent the drawer tap started rather than from a new one.
        MyZoneActivity zone = Robolectric.buildActivity(MyZoneActivity.class, started(MyZoneActivity.class)).setup().get();
        loaded();
        RecyclerView list = zone.findViewById(R.id.list);
        // With no posts the list still has two items; child 1 is the empty row that opens the
        // photo-or-video choice.
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        MyZonePublishDialogActivity choose = Robolectric.buildActivity(MyZonePublishDialogActivity.class, started(MyZonePublishDialogActivity.class)).setup().get();
        settle();
        choose.findViewById(R.id.p_photo).performClick();
        settle();
        Intent gallery = started(LocalGalleryActivity.class);
        // The gallery is asked for photo pick mode with a limit of 9, and the choice screen
        // finishes behind it.
        assertTrue(gallery.getBooleanExtra("myzone_pickPhoto", false));
        assertEquals(9, gallery.getIntExtra("pickPhotoLimit", 0));
        assertTrue(choose.isFinishing());
    }

    // M5, M9, M8, M7: two pictures picked in the gallery and the place found, uploaded and posted,
    // then listed in My Zone
    @Test
    public void photoPostWithTwoPicturesAndAPlaceShowsInMyZone() throws Exception {
        // The place screen's location comes from this property as latitude,longitude; its latitude
        // reappears in the upload record checked below.
        System.setProperty("standin.amap.location", "31.230416,121.473701");
        PublishActivity publish = pictures("a.jpg", "b.jpg");
        publish.findViewById(R.id.location).performClick();
        PublishLocationActivity place = Robolectric.buildActivity(PublishLocationActivity.class, started(PublishLocationActivity.class)).setup().get();
        StandInSession.await("place found", Duration.ofMillis(50), () -> ((TextView) place.findViewById(R.id.name)).length() > 0);
        settle();
        place.findViewById(R.id.send_location).performClick();
        // The place screen's result is fed back by hand, since the two activities were built
        // separately and Robolectric does not pass results between them.
        shadowOf(publish).receiveResult(new Intent(publish, PublishLocationActivity.class), Activity.RESULT_OK, shadowOf(place).getResultIntent());
        ((EditText) publish.findViewById(R.id.text_content)).setText("Sunset");
        publish(publish);
        // Publishing ends by starting My Zone; that intent is kept so the screen can be built
        // after the server-side checks.
        Intent zoneIntent = started(MyZoneActivity.class);

        // The server stored the post on the account with its text, and picIdList as a JSON string
        // of object ids, one per picture.
        JSONObject feed = account.getJSONArray("feeds").getJSONObject(0);
        assertEquals("Sunset", feed.getString("text"));
        List<String> pics = JSON.parseArray(feed.getString("picIdList"), String.class);
        assertEquals(2, pics.size());
        // The first id's upload record carries the place and the file's size, which must equal the
        // length of a.jpg on disk.
        JSONObject first = upload(account, pics.get(0));
        assertEquals("31.230416", first.getString("coordinatesLat"));
        assertTrue(first.getString("poi").contains("People's Avenue"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg").length(), first.getLongValue("size"));
        MyZoneActivity zone = Robolectric.buildActivity(MyZoneActivity.class, zoneIntent).setup().get();
        loaded();
        RecyclerView list = zone.findViewById(R.id.list);
        // The list showed two items before any post, so one post makes three and sits at child 2,
        // showing the same place name as its upload.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(first.getString("poi"), ((TextView) list.getChildAt(2).findViewById(R.id.poi)).getText().toString());
    }

    // M8: the map dragged away from the location fix sends the place dragged to
    @Test
    public void draggedMapSendsTheDraggedPlace() throws Exception {
        System.setProperty("standin.amap.location", "31.230416,121.473701");
        PublishLocationActivity place = Robolectric.buildActivity(PublishLocationActivity.class).setup().get();
        StandInSession.await("place found", Duration.ofMillis(50), () -> ((TextView) place.findViewById(R.id.name)).length() > 0);
        settle();
        // Session.find locates the map view within the window's view tree.
        com.amap.api.maps.MapView map = Session.find(place.getWindow().getDecorView(), com.amap.api.maps.MapView.class);
        long t = SystemClock.uptimeMillis();
        // A down, a move of 200 pixels on each axis and an up within 100 ms form a drag, which
        // moves the camera away from the location fix.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 300, 0));
        settle();
        com.amap.api.maps.model.LatLng dragged = map.getMap().getCameraPosition().target;
        // Compared as strings, in the same String.valueOf form the result extras use, so the
        // camera target must have left the fix latitude.
        assertFalse(String.valueOf(dragged.latitude).equals("31.230416"));
        place.findViewById(R.id.send_location).performClick();
        Intent sent = shadowOf(place).getResultIntent();
        // The extras carry the dragged camera target, not the location fix.
        assertEquals(String.valueOf(dragged.latitude), sent.getStringExtra("latitude"));
        assertEquals(String.valueOf(dragged.longitude), sent.getStringExtra("longitude"));
    }

    /**
     * Walks the account's uploads, keyed by file name, for the one whose objectId matches; when
     * none matches it throws AssertionError naming the id, so the test fails there.
     */
    static JSONObject upload(JSONObject account, String objectId) {
        for (Object upload : account.getJSONObject("uploads").values()) {
            if (objectId.equals(((JSONObject) upload).getString("objectId"))) return (JSONObject) upload;
        }
        throw new AssertionError("no upload " + objectId);
    }

    /** A clip recorded, picked in the gallery for a post and taken whole on the trim screen. */
    ActivityController<PublishActivity> trimmedClip() throws Exception {
        File clip = record("clip.mp4", (short) 0);
        // The shadow retriever reports a 12000 ms clip of 1280 by 720, with a 32 by 18 frame at
        // time 0, for this path, because the file itself holds the JPEG bytes that record wrote.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        // In video pick mode, tapping child 1 picks the clip and starts PublishActivity.
        GalleryTest.page(gallery(LocalGalleryActivity.MYZONE_PICK_VIDEO), 0).getChildAt(1).performClick();
        ActivityController<PublishActivity> controller = Robolectric.buildActivity(PublishActivity.class, started(PublishActivity.class)).setup();
        // On setup PublishActivity asks for the trim screen with a result; that screen's class is
        // resolved from the intent through the package manager, so the test follows whatever
        // activity the manifest maps it to.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        Intent trim = request.intent;
        Class<? extends Activity> screen = Class.forName(app.getPackageManager().resolveActivity(trim, 0).activityInfo.name).asSubclass(Activity.class);
        Activity trimmer = Robolectric.buildActivity(screen, trim).setup().get();
        // Next is pressed without moving the trim handles, so the whole clip is taken.
        trimmer.findViewById(R.id.title_bar_next).performClick();
        // The trim screen sets its result after background work, so both waits come before the
        // result intent is read.
        GalleryTest.awaitBackgroundTasks();
        settle();
        // The result is delivered with the original request code; this is what puts the clip into
        // the post.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(trimmer).getResultIntent());
        return controller;
    }

    // M10: the clip picked in the gallery goes through the trim screen; the post survives a
    // recreation and is kept locally too
    @Test
    public void videoPostGoesThroughTheTrimScreen() throws Exception {
        // The path record writes the clip to, kept to compare its length with the upload's size.
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        ActivityController<PublishActivity> controller = trimmedClip();
        // Recreating the activity checks that the picked clip survives a configuration change.
        controller.recreate();
        // Tapping op_save asks for the clip to be kept on the phone as well, which the end of the
        // test checks.
        controller.get().findViewById(R.id.op_save).performClick();
        publish(controller.get());
        started(MyZoneActivity.class);

        JSONObject video = upload(account, account.getJSONArray("feeds").getJSONObject(0).getString("videoId"));
        // Taken whole, a 12000 ms clip gives endTime minus startTime of 12000; the height 720
        // comes from the metadata and the device type 99 comes from record.
        assertEquals(12000, video.getLongValue("endTime") - video.getLongValue("startTime"));
        assertEquals(720, video.getIntValue("height"));
        assertEquals(99, video.getIntValue("deviceType"));
        assertEquals(clip.length(), video.getLongValue("size"));
        // The thumbnail is another upload whose referKey names the video's fileName and which
        // carries a size.
        boolean thumb = false;
        for (Object o : account.getJSONObject("uploads").values()) {
            thumb |= video.getString("fileName").equals(((JSONObject) o).getString("referKey")) && ((JSONObject) o).containsKey("size");
        }
        assertTrue(thumb);
        // the clip is moved into the gallery on a thread of its own
        StandInSession.await("kept", null, () -> LocalMediaCache.getInstance(app).getLocalMediaItem(video.getString("localName")) != null);
        DBLocalMediaItem saved = LocalMediaCache.getInstance(app).getLocalMediaItem(video.getString("localName"));
        // The kept row must report from as 2 and point to a file that exists.
        assertEquals(2, saved.getFrom().intValue());
        assertTrue(new File(saved.getPath()).exists());
    }

    // M14: the post's video tile plays the clip; removing it there turns Publish off
    @Test
    public void postVideoPlaysAndIsRemovedInItsViewer() throws Exception {
        PublishActivity publish = trimmedClip().get();
        settle();
        // The button is held across the viewer, since the same PublishActivity updates it when the
        // clip is removed there.
        View button = publish.findViewById(R.id.publish);
        assertTrue(button.isEnabled());
        ((RecyclerView) publish.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        PublishVideoViewerActivity viewer = Robolectric.buildActivity(PublishVideoViewerActivity.class, started(PublishVideoViewerActivity.class)).setup().get();
        settle();
        // An added player fragment shows the viewer is playing the clip.
        assertTrue(viewer.getSupportFragmentManager().findFragmentById(R.id.video_player).isAdded());
        viewer.findViewById(R.id.page_del).performClick();
        // btn_right confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        settle();
        assertTrue(viewer.isFinishing());
        // With its only clip removed the post has no media left, so Publish is disabled.
        assertFalse(button.isEnabled());
    }

    /** Puts a stored file (upload) and a post made of it into the account, as earlier uploads left them. */
    JSONObject post(String uploads, String feed) {
        // Uploads are given keyed by file name; the feed list holds just this post, which is
        // returned so tests can read replies the server adds to it.
        account.put("uploads", JSON.parseObject(uploads));
        account.put("feeds", new JSONArray(List.of(JSON.parseObject(feed))));
        return account.getJSONArray("feeds").getJSONObject(0);
    }

    <T extends Activity> T openFirstPost(Class<T> screen) throws InterruptedException {
        ((RecyclerView) zone().findViewById(R.id.list)).getChildAt(2).performClick();
        // Child 2 of My Zone's list is the first post, after the two items the list shows with no
        // posts; the screen the tap starts is built and its requests answered.
        T post = Robolectric.buildActivity(screen, started(screen)).setup().get();
        loaded();
        return post;
    }

    // M11: a photo post shows its replies; a reply to one goes to the post
    @Test
    public void photoPostShowsItsRepliesAndTakesAnAnswer() throws Exception {
        // A second account is registered so the seeded reply from user 30002 has a known author.
        JSONObject bob = new JSONObject();
        bob.put("userID", 30002L);
        bob.put("nickName", "Bob");
        cloud.accounts.put(30002L, bob);
        // fastjson parses these single-quoted, unquoted-key forms; picIdList is itself a JSON
        // string inside the feed.
        JSONObject feed = post("{'30001_A.JPG':{objectId:'o1',userId:30001,fileName:'30001_A.JPG',size:3,poi:'Bund'}}",
                "{id:'f1',userId:30001,text:'Sunset',picIdList:'[\"o1\"]',createTime:1000,"
                        + "replies:[{feedId:'f1',userId:30002,text:'Nice',createTime:2000}]}");
        MyZonePhotoActivity photo = openFirstPost(MyZonePhotoActivity.class);
        assertEquals("Bund", ((TextView) photo.findViewById(R.id.location)).getText().toString());
        RecyclerView replies = photo.findViewById(R.id.comment_list);
        // The seeded reply is the only row in the list.
        assertEquals(1, replies.getChildCount());
        assertEquals("Nice", ((TextView) replies.getChildAt(0).findViewById(R.id.comment)).getText().toString());
        // Tapping a reply opens a dialog to answer it, and the answer is addressed to that reply's
        // author.
        replies.getChildAt(0).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("Thanks");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        loaded();
        // The server puts the new reply first in the feed's replies, from the logged-in user 30001
        // to the reply's author 30002.
        JSONObject answer = feed.getJSONArray("replies").getJSONObject(0);
        assertEquals("Thanks", answer.getString("text"));
        assertEquals(30001L, answer.getLongValue("userId"));
        assertEquals(30002L, answer.getLongValue("toUserId"));
    }

    // M13: a post's picture, opened from its page, is saved into the gallery by a long press
    @Test
    public void postPictureIsSavedByALongPress() throws Exception {
        post("{'30001_A.JPG':{objectId:'o1',userId:30001,fileName:'30001_A.JPG',size:3}}",
                "{id:'f1',userId:30001,text:'Sunset',picIdList:'[\"o1\"]',createTime:1000}");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // These bytes are what the server serves for this upload; the next test leaves them out
        // and gets the error image.
        account.getJSONObject("uploads").getJSONObject("30001_A.JPG").put("bytes", jpeg.toByteArray());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyZonePhotoActivity photo = openFirstPost(MyZonePhotoActivity.class);
        ((RecyclerView) photo.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.img).performClick();
        PublishPhotoViewerActivity viewer = Robolectric.buildActivity(PublishPhotoViewerActivity.class, started(PublishPhotoViewerActivity.class)).setup().get();
        ViewGroup pager = viewer.findViewById(R.id.photo_page);
        // Polls every 50 ms until the pager has a page whose photo view holds a drawable.
        StandInSession.await("picture shown", Duration.ofMillis(50), () -> pager.getChildCount() > 0
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.photo_view)).getDrawable() != null);
        // a long press, as the photo view's gesture detector takes it
        long now = SystemClock.uptimeMillis();
        pager.getChildAt(0).findViewById(R.id.photo_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling the main looper for a second with the finger still down turns the down into a
        // long press, which asks whether to save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // The success toast marks the download as finished; the gallery row is written in the
        // background afterwards, hence the wait below.
        StandInSession.await("saved", Duration.ofMillis(50), () -> viewer.getString(R.string.photo_download_success).equals(ShadowToast.getTextOfLatestToast()));
        GalleryTest.awaitBackgroundTasks();
        DBLocalMediaItem saved = LocalMediaCache.getInstance(app).getLocalMediaItem("30001_A.JPG");
        // The saved file's length equals the served JPEG bytes, so the file was written whole.
        assertEquals(jpeg.size(), new File(saved.getPath()).length());
    }

    // M13: a post's picture the server can't give shows the error image in the viewer
    @Test
    public void postPictureThatFailsShowsTheErrorImage() throws Exception {
        post("{'30001_A.JPG':{objectId:'o1',userId:30001,fileName:'30001_A.JPG',size:3}}",
                "{id:'f1',userId:30001,text:'Sunset',picIdList:'[\"o1\"]',createTime:1000}");
        MyZonePhotoActivity photo = openFirstPost(MyZonePhotoActivity.class);
        ((RecyclerView) photo.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.img).performClick();
        PublishPhotoViewerActivity viewer = Robolectric.buildActivity(PublishPhotoViewerActivity.class, started(PublishPhotoViewerActivity.class)).setup().get();
        ViewGroup pager = viewer.findViewById(R.id.photo_page);
        StandInSession.await("error shown", Duration.ofMillis(50), () -> pager.getChildCount() > 0
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.photo_view)).getDrawable() != null);
        // The drawable must have been created from the error mipmap, so a loaded picture cannot
        // pass this check.
        assertEquals(R.mipmap.ic_device_image_err, shadowOf(((ImageView) pager.getChildAt(0).findViewById(R.id.photo_view)).getDrawable()).getCreatedFromResId());
    }

    // M12: a video post plays, the play is counted once, and the clip is saved from the more menu
    @Test
    public void videoPostPlaysAndIsCountedOnce() throws Exception {
        // Two uploads: the video, with localName V.MP4, and a thumbnail whose referKey points to
        // it; the feed names the video by its object id o2.
        post("{'30001_V.MP4':{objectId:'o2',userId:30001,fileName:'30001_V.MP4',localName:'V.MP4',size:3,codec:'H264',height:720},"
                        + "'30001_V.JPG':{objectId:'o3',userId:30001,fileName:'30001_V.JPG',referKey:'30001_V.MP4',size:3}}",
                "{id:'f2',userId:30001,text:'Drive',videoId:'o2',createTime:1000}");
        account.getJSONObject("uploads").getJSONObject("30001_V.MP4").put("bytes", new byte[]{1, 2, 3});
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyZoneVideoActivity video = openFirstPost(MyZoneVideoActivity.class);
        assertEquals("Ann", ((TextView) video.findViewById(R.id.name)).getText().toString());
        // Opening the post counts exactly one play on the video's upload record.
        assertEquals(1, account.getJSONObject("uploads").getJSONObject("30001_V.MP4").getIntValue("playCount"));
        // a drag of the bar let go before the clip has a length
        SeekBar bar = video.findViewById(R.id.portrait_controller_progress);
        // The listener is called directly, with no progress change between start and stop, and the
        // test goes on only if neither call throws.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // more > save to the phone (a tap half a second after the last one)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        video.findViewById(R.id.title_bar_more).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_items)).getChildAt(1).performClick();
        StandInSession.await("saved", Duration.ofMillis(50), () -> video.getString(R.string.download_video_success).equals(ShadowToast.getTextOfLatestToast()));
        // The three served bytes land under DCIM with the upload's localName.
        assertEquals(3, new File(Environment.getExternalStorageDirectory(), "DCIM/V.MP4").length());
    }

    /** The phone has the app of the package (WeChat: com.tencent.mm). */
    void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A PackageInfo registered with the shadow package manager is how the package shows as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // M7, M15: after a post published with WeChat chosen, My Zone shares the post's page to WeChat
    @Test
    public void publishedPostIsSharedToWeChat() throws Exception {
        installed(UMWXHandler.WEIXIN_PACKAGE);
        // A published post in the JSON form My Zone takes in its PublishObject extra: type 2, the
        // text, the feed id f7 and one picture path; the SHARE_WX extra asks My Zone to share it
        // on start.
        JSONObject published = JSON.parseObject("{type:2,text:'Sunset',feed:{id:'f7'}}");
        published.put("pictures", new JSONArray(List.of(JSON.parseObject("{path:'" + image("s.jpg") + "'}"))));
        Robolectric.buildActivity(MyZoneActivity.class, new Intent(app, MyZoneActivity.class)
                .putExtra("ShareType", PublishActivity.SHARE_WX).putExtra("PublishObject", published.toJSONString())).setup();
        settle();
        UMWXHandler weixin = (UMWXHandler) UMShareAPI.get(app).getHandler(SHARE_MEDIA.WEIXIN);
        // the post's picture is made the share's thumbnail in the background first
        StandInSession.await("shared", Duration.ofMillis(50), () -> !((UMWXHandler.WeChat) weixin.getWXApi()).requests.isEmpty());
        // The recorded request goes to a chat session, titled with the post text and linking the
        // feed page on the cloud server's host and port with feedId f7.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) ((UMWXHandler.WeChat) weixin.getWXApi()).requests.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals("Sunset", sent.message.title);
        assertEquals("http://127.0.0.1:18080/h5/feed.html?feedId=f7", ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        // The WeChat entry activity that the share starts finishes on setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup().get().isFinishing());
    }

    // M15: WeChat Pay and Alipay both answer unpaid
    @Test
    public void payAnswersUnpaid() throws Exception {
        installed(UMWXHandler.WEIXIN_PACKAGE);
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The three pay outcomes arrive as local broadcasts, and each one received is recorded in
        // order.
        for (String answer : new String[]{"success", "cancel", "fail"}) filter.addAction("com.mibetro.midrive.share.wx.pay." + answer);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        MyZoneActivity zone = zone();
        ISnsManager sns = BaseApplication.fromContext(app).getSnsManager();
        // The order arguments are passed through as given; only the answer is checked.
        sns.payToWeiXin(zone, "1900000109", "wx2014102720093955", "nonce", "1414488825", "Sign=WXPay", "sign");
        ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class, started(WXPayEntryActivity.class)).setup();
        settle();
        // The entry activity gets the started intent again through newIntent; over setup and
        // newIntent only one broadcast, cancel, arrives.
        pay.newIntent(started(WXPayEntryActivity.class));
        settle();
        assertEquals(List.of("com.mibetro.midrive.share.wx.pay.cancel"), answers);
        assertTrue(pay.get().isFinishing());

        // A one-element array lets the handler lambda hand the answer back to the test.
        Object[] alipay = new Object[1];
        // The Alipay answer comes through this main-looper Handler as a Map in message.obj, and
        // the wait below polls until it is there.
        sns.payToAlipay(zone, new Handler(Looper.getMainLooper(), message -> {
            alipay[0] = message.obj;
            return true;
        }), 9, "app_id=2016&biz_content={}");
        StandInSession.await("Alipay answered", null, () -> alipay[0] != null);
        assertEquals("6001", ((Map<?, ?>) alipay[0]).get("resultStatus"));
    }

    // M9, M13: removing the post's only picture in the photo viewer turns Publish off
    @Test
    public void publishIsOffWithoutAPicture() throws Exception {
        PublishActivity publish = pictures("a.jpg");
        View button = publish.findViewById(R.id.publish);
        assertTrue(button.isEnabled());
        ((RecyclerView) publish.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Activity viewer = Robolectric.buildActivity(PublishPhotoViewerActivity.class, started(PublishPhotoViewerActivity.class)).setup().get();
        viewer.findViewById(R.id.page_del).performClick();
        // btn_right confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        settle();
        // With no picture left, the button held from before is disabled.
        assertFalse(button.isEnabled());
    }

    // M9: Back on a post with content asks before leaving
    @Test
    public void backWithContentAsks() throws Exception {
        PublishActivity publish = pictures("a.jpg");
        // With a picture in the post, Back shows the exit question instead of finishing;
        // confirming it then finishes the screen.
        publish.onBackPressed();
        assertEquals(publish.getString(R.string.publish_exit), dialogMessage());
        assertFalse(publish.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(publish.isFinishing());
    }

    // M9: the server's resource limit (503002) is shown to the user
    @Test
    public void uploadLimitIsShown() throws Exception {
        // A quota of 0 has the server refuse the upload, so publish ends on the refusal's message
        // dialog instead of the screen finishing.
        account.put("uploadQuota", 0);
        PublishActivity publish = pictures("a.jpg");
        publish(publish);
        assertEquals(publish.getString(R.string.publish_resource_limited), dialogMessage());
    }
}
