/*
 * What MainActivity and SnapProvider do, run as the manifest joins them: the activity that
 * Start launches, the clients and the bridge that it hands its WebView, and the provider that the
 * manifest registers, reached through a ContentResolver.
 */
package au.mimera.mysnap;

import static au.mimera.mysnap.Start.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test launches the activity from the manifest's launcher intent through Start, then drives
 * it as Android and the page would: it calls the WebView's clients and the JavaScript bridge taken
 * from Robolectric shadows, and feeds back permission and activity results by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The one origin the activity loads and serves from. The tests expect another host, the http
   * scheme or even an explicit :443 to count as foreign.
   */
  private static final String HOME = "https://mysnap.example/";
  /**
   * The same application the activity runs in, so its cache directory, content resolver and
   * granted permissions are the ones the activity sees.
   */
  private final android.app.Application app = RuntimeEnvironment.getApplication();
  /**
   * Kept so that the lifecycle test can pause, stop and destroy the running activity.
   */
  private ActivityController<? extends Activity> controller;
  private MainActivity activity;
  private WebView web;

  /**
   * Replaces all three fields, so a test that calls it in a loop works on a fresh activity each
   * time. It must run before any helper that reads web or activity.
   */
  private void launch() throws Exception {
    controller = Start.launch();
    activity = (MainActivity) controller.get();
    web = Start.web(activity);
  }

  /** Runs the main looper until what the io thread posted shows. */
  private static void await(final BooleanSupplier done) throws InterruptedException {
    // Polls at most 500 times with a 10 ms sleep, about five seconds plus idling. Idling runs what
    // was posted to the main thread, and the sleep gives the io thread time to post it.
    for (var i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // The latest toast is the failure message, so a timeout shows what the activity reported
    // instead.
    assertTrue(ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
  }

  private void awaitToast(final String text) throws InterruptedException {
    // Only the latest toast is compared, so an earlier toast with the same text would pass at
    // once. For that reason the export test resets toasts between launches.
    await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Calls the bridge object that the activity added under MySnapAndroid, as the page does. */
  private void bridge(final String method, final String data) throws Exception {
    // Looks up the object registered under that name with addJavascriptInterface.
    final var export = shadowOf(web).getJavascriptInterface("MySnapAndroid");
    // Finds the method by name with exactly one String parameter, which is how the page calls it.
    // setAccessible lets the call through even when the bridge's class is not public.
    final var call = export.getClass().getMethod(method, String.class);
    call.setAccessible(true);
    call.invoke(export, data);
  }

  /**
   * A real 4×3 black RGB image encoded by ImageIO. The export test cuts two bytes off its start or
   * its end, which removes the JPEG start or end marker.
   */
  private static byte[] jpeg() throws Exception {
    final var out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  /**
   * For example, type image/png gives "data:image/png;base64," followed by the standard padded
   * Base64 of the bytes.
   */
  private static String dataUrl(final String type, final byte[] bytes) {
    return "data:" + type + ";base64," + Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Passes the request through the activity's own WebViewClient, as the WebView would for each
   * resource. The request always counts as main-frame.
   */
  private WebResourceResponse serve(final String url, final String method) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, method, true));
  }

  private WebChromeClient chrome() {
    return shadowOf(web).getWebChromeClient();
  }

  /**
   * A shared file 25 hours old is removed after launch, and one created just now stays. The
   * removal is awaited rather than checked at once, since it can finish after launch returns.
   */
  @Test
  public void startLoadsHomeAndPurgesDayOldSharedFiles() throws Exception {
    final var shared = new File(app.getCacheDir(), "shared");
    assertTrue(shared.mkdirs());
    final var old = new File(shared, "old.jpg");
    final var fresh = new File(shared, "fresh.jpg");
    assertTrue(old.createNewFile() && fresh.createNewFile());
    // 25 × 60 × 60 × 1000 = 90,000,000 ms, one hour past a full day.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
    launch();
    // The home URL must have been passed to loadUrl, since that is what the shadow records.
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    await(() -> !old.exists());
    assertTrue(fresh.exists());
  }

  @Test
  public void servesBundledAssetsWithTypeAndHeadersAndRefusesTheRest() throws Exception {
    launch();
    // The root and index.html must both come back as HTML, and app.js as JavaScript.
    final String[][] served = {
        { HOME, "text/html" }, { HOME + "index.html", "text/html" },
        { HOME + "app.js", "text/javascript" },
    };
    for (final var row : served) {
      final var response = serve(row[0], "GET");
      assertEquals(row[0], 200, response.getStatusCode());
      assertEquals(row[1], response.getMimeType());
      // Every served asset must carry these headers and a Content-Security-Policy that allows
      // scripts only from its own origin.
      assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
      assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
      assertTrue(response.getResponseHeaders().get("Content-Security-Policy")
          .startsWith("default-src 'none'; script-src 'self';"));
      assertTrue(response.getData().readAllBytes().length > 0);
    }
    // Each row breaks one rule: a foreign host, the http scheme, an explicit port, an encoded
    // character, a dot segment, an unknown page, an unknown extension, and a well-formed name with
    // no asset behind it.
    final String[] refused = {
        "https://other.example/", "http://mysnap.example/", "https://mysnap.example:443/",
        HOME + "a%20b.js", HOME + "../index.html", HOME + "other.html", HOME + "app.xyz",
        HOME + "missing.js",
    };
    for (final var url : refused) assertBlocked(url, serve(url, "GET"));
    // A method other than GET is refused even for the home page.
    assertBlocked("POST", serve(HOME, "POST"));
  }

  /**
   * The first argument only names the URL or method in the failure message. Refusal means a 404
   * with an empty body, not a null response.
   */
  private static void assertBlocked(final String what, final WebResourceResponse response)
      throws Exception {
    assertEquals(what, 404, response.getStatusCode());
    assertEquals(what, 0, response.getData().readAllBytes().length);
  }

  @Test
  public void keepsNavigationOnThePage() throws Exception {
    launch();
    final var client = shadowOf(web).getWebViewClient();
    // Returning false lets the WebView load the URL itself. Only main-frame loads of the home page
    // or index.html may do so.
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOME, "GET", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "index.html", "GET", true)));
    // The same home URL is intercepted when it is not for the main frame.
    assertTrue(client.shouldOverrideUrlLoading(web, request(HOME, "GET", false)));
    for (final var url : new String[] { HOME + "app.js", "https://other.example/" })
      assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, "GET", true)));
  }

  /** A camera request from the page that records its answer. */
  private static final class Ask extends PermissionRequest {
    private final Uri origin;
    private final String[] resources;
    private String[] granted;
    private boolean denied;

    Ask(final String origin, final String... resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    /**
     * Keeps the exact array passed, so tests can compare it with VIDEO.
     */
    @Override public void grant(final String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  /**
   * Asks for both camera and microphone from the home origin. The tests expect any grant to hold
   * the camera alone.
   */
  private Ask ask() {
    final var ask = new Ask(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
        PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(ask);
    return ask;
  }

  /** Answers the last runtime permission request as the system does. */
  private void answerCamera(final int... results) {
    // Answers with the same request code and permissions as the activity's last request, as the
    // system would.
    final var permission = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(
        permission.requestCode, permission.requestedPermissions, results);
  }

  private static final String[] VIDEO = { PermissionRequest.RESOURCE_VIDEO_CAPTURE };

  /**
   * Without the CAMERA permission, the first request is held while the activity asks for it, and
   * it is granted once the user allows it. A denial or an empty result denies the request. Once
   * the permission is held, a grant comes at once without asking again.
   */
  @Test
  public void cameraIsGrantedWhenHeldOrOnceTheUserAllowsIt() throws Exception {
    launch();
    final var asked = ask();
    assertNull(asked.granted);
    assertArrayEquals(new String[] { Manifest.permission.CAMERA },
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    answerCamera(PackageManager.PERMISSION_GRANTED);
    assertArrayEquals(VIDEO, asked.granted);
    // The empty array stands for a result with no entries, which must be treated as a denial.
    for (final var answer : new int[][] { { PackageManager.PERMISSION_DENIED }, {} }) {
      final var refused = ask();
      answerCamera(answer);
      assertTrue(refused.denied);
    }
    // From here checkSelfPermission succeeds, so the next request is answered within
    // onPermissionRequest.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertArrayEquals(VIDEO, ask().granted);
  }

  /**
   * A foreign origin or a microphone-only request is denied outright. A second camera request
   * while one waits is denied. A request the page cancels gets neither grant nor deny when the
   * user's answer later arrives.
   */
  @Test
  public void cameraDeniesOtherRequestsAndDropsACancelledOne() throws Exception {
    launch();
    final Ask[] others = {
        new Ask("https://other.example", VIDEO), new Ask(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE),
    };
    for (final var other : others) {
      chrome().onPermissionRequest(other);
      assertTrue(other.denied);
    }
    final var waiting = ask();
    final var second = ask();
    assertTrue(second.denied);
    chrome().onPermissionRequestCanceled(waiting);
    answerCamera(PackageManager.PERMISSION_GRANTED);
    assertTrue(waiting.granted == null && !waiting.denied);
  }

  /** Gives each content://types URI the type that its path spells. */
  public static final class Types extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(final Uri uri) { return uri.getPath().substring(1); }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(final Uri uri, final ContentValues values) { return null; }
    @Override public int delete(final Uri uri, final String s, final String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /** A file input's callback that records its answer. */
  private static final class Answer implements ValueCallback<Uri[]> {
    private boolean answered;
    private Uri[] value;

    @Override public void onReceiveValue(final Uri[] value) {
      answered = true;
      this.value = value;
    }
  }

  private static final class Params extends WebChromeClient.FileChooserParams {
    private final int mode;

    Params(final int mode) { this.mode = mode; }

    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }

  /** Opens the chooser in the given mode and returns the picked items as onActivityResult got them. */
  private Answer pick(final int mode, final int result, final Intent data) {
    final var answer = new Answer();
    assertTrue(chrome().onShowFileChooser(web, answer, new Params(mode)));
    final var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    assertEquals("image/*", started.intent.getType());
    // Several items are allowed only in MODE_OPEN_MULTIPLE.
    assertEquals(mode == Params.MODE_OPEN_MULTIPLE,
        started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    activity.onActivityResult(started.requestCode, result, data);
    assertTrue(answer.answered);
    return answer;
  }

  @Test
  public void pickerReturnsContentImagesOnlyOrNull() throws Exception {
    Robolectric.setupContentProvider(Types.class, "types");
    launch();
    final var png = Uri.parse("content://types/image/png");
    final var jpeg = Uri.parse("content://types/image/jpeg");
    final var svg = Uri.parse("content://types/image/svg+xml");
    // newRawUri makes png the clip's first item, with an empty label.
    final var clip = ClipData.newRawUri("", png);
    for (final var item : new Uri[] { svg, Uri.parse("file:///image/png"), jpeg,
        Uri.parse("content://types/text/plain"), Uri.parse("content://unknown/image/png") })
      clip.addItem(new ClipData.Item(item));
    final var several = new Intent();
    several.setClipData(clip);
    // Only content URIs whose provider reports image/png or image/jpeg pass, in clip order. SVG, a
    // file URI, text/plain and an authority with no provider are dropped.
    assertArrayEquals(new Uri[] { png, jpeg },
        pick(Params.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, several).value);
    // Single mode keeps only the first image.
    assertArrayEquals(new Uri[] { png }, pick(Params.MODE_OPEN, Activity.RESULT_OK, several).value);
    assertArrayEquals(new Uri[] { jpeg },
        pick(Params.MODE_OPEN, Activity.RESULT_OK, new Intent().setData(jpeg)).value);
    // A cancelled pick answers null and shows no toast. A pick with nothing usable shows one.
    assertNull(pick(Params.MODE_OPEN, Activity.RESULT_CANCELED, null).value);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertNull(pick(Params.MODE_OPEN, Activity.RESULT_OK, new Intent().setData(svg)).value);
    awaitToast("Please choose a photo");
  }

  @Test
  public void pickerAnswersAnOlderChooserOrAMissingPickerWithNull() throws Exception {
    launch();
    final var older = new Answer();
    chrome().onShowFileChooser(web, older, new Params(Params.MODE_OPEN));
    // Opening a second chooser answers the first with null.
    chrome().onShowFileChooser(web, new Answer(), new Params(Params.MODE_OPEN));
    assertTrue(older.answered && older.value == null);
    // Robolectric now resolves started intents, so with no picker installed the start fails and
    // the activity must answer null with a toast.
    shadowOf(app).checkActivities(true);
    final var none = new Answer();
    chrome().onShowFileChooser(web, none, new Params(Params.MODE_OPEN));
    assertTrue(none.answered && none.value == null);
    awaitToast("No photo picker available");
  }

  @Test
  public void saveWritesTheJpegToPicturesMySnap() throws Exception {
    launch();
    final var resolver = shadowOf(app.getContentResolver());
    final var written = new ByteArrayOutputStream();
    // The test expects the save to insert its row at this URI, so the bytes written to it are
    // captured here.
    resolver.registerOutputStream(
        Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
    final var bytes = jpeg();
    bridge("saveJpeg", dataUrl("image/jpeg", bytes));
    awaitToast("Saved to Pictures/MySnap");
    assertArrayEquals(bytes, written.toByteArray());
    final var values = resolver.getInsertStatements().get(0).getContentValues();
    assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("MySnap-\\d+\\.jpg"));
    assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertEquals("Pictures/MySnap", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    // The row is inserted as pending and updated to not pending after the write.
    assertEquals(1, (int) values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.Images.Media.IS_PENDING));
  }

  @Test
  public void exportRefusesBadDataAndASecondExportWhileOneRuns() throws Exception {
    final var jpeg = jpeg();
    // A PNG type, a JPEG without its first or last two bytes, and Base64 that cannot be decoded
    // must each fail with its own toast.
    final String[][] bad = {
        { "saveJpeg", dataUrl("image/png", jpeg), "Couldn’t save photo" },
        { "saveJpeg", dataUrl("image/jpeg", Arrays.copyOfRange(jpeg, 2, jpeg.length)),
            "Couldn’t save photo" },
        { "saveJpeg", dataUrl("image/jpeg", Arrays.copyOf(jpeg, jpeg.length - 2)),
            "Couldn’t save photo" },
        { "shareJpeg", "data:image/jpeg;base64,@@", "Couldn’t share photo" },
    };
    for (final var row : bad) {
      // A fresh activity and a toast reset for each row keep an earlier toast from satisfying the
      // next wait.
      launch();
      bridge(row[0], row[1]);
      awaitToast(row[2]);
      ShadowToast.reset();
    }
    // None of the bad saves inserted a row.
    assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    final var writing = new CountDownLatch(1);
    final var release = new CountDownLatch(1);
    shadowOf(app.getContentResolver()).registerOutputStream(
        Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new OutputStream() {
          @Override public void write(final int b) throws IOException {
            writing.countDown();
            try {
              // InterruptedException is wrapped because write may throw only IOException.
              release.await();
            } catch (final InterruptedException e) {
              throw new IOException(e);
            }
          }
        });
    bridge("saveJpeg", dataUrl("image/jpeg", jpeg));
    // The share is sent only once the save is known to be writing, so the two overlap.
    writing.await();
    bridge("shareJpeg", dataUrl("image/jpeg", jpeg));
    awaitToast("Finishing the previous export");
    release.countDown();
    awaitToast("Saved to Pictures/MySnap");
  }

  @Test
  public void shareStartsTheChooserForAFileThatTheProviderServesReadOnly() throws Exception {
    launch();
    final var bytes = jpeg();
    bridge("shareJpeg", dataUrl("image/jpeg", bytes));
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    final var chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Share snap", chooser.getStringExtra(Intent.EXTRA_TITLE));
    // The share must go through a chooser whose EXTRA_INTENT sends one JPEG stream with read
    // access granted.
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    final var name = uri.getLastPathSegment();
    // 36 characters is the length of a UUID in its standard hyphenated form.
    assertTrue(Pattern.matches("MySnap-[0-9a-f-]{36}\\.jpg", name));

    final var resolver = app.getContentResolver();
    // The rest of the test reads the shared file back through the app's own provider, reached by
    // the URI's authority.
    assertEquals("image/jpeg", resolver.getType(uri));
    try (var in = resolver.openInputStream(uri)) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    try (var row = resolver.query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(name, row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(bytes.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    // A projection naming an unknown column still returns one row, holding null.
    try (var row = resolver.query(uri, new String[] { "other" }, null, null, null)) {
      assertTrue(row.moveToFirst() && row.isNull(0));
    }
    final var base = "content://" + uri.getAuthority() + "/";
    // Another name, or the right name under a subdirectory, is unknown to the provider.
    for (final var other : new String[] { base + "other.jpg", base + "x/" + name })
      assertNull(other, resolver.getType(Uri.parse(other)));
    // Only read access is served. Write modes fail to open, and changes are unsupported.
    for (final var mode : new String[] { "w", "rw" })
      assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, mode));
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.update(uri, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
  }

  @Test
  public void backClosesTheAppUnlessThePageAnswersTrue() throws Exception {
    // The page's answer comes back as JSON text, so "null" stands for a page with no value to
    // return.
    for (final var answer : new String[] { "true", "false", "null" }) {
      launch();
      activity.onBackPressed();
      assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.mySnapBack()"));
      shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
      // The activity must finish for any answer but the exact text true.
      assertEquals(answer, !"true".equals(answer), activity.isFinishing());
    }
  }

  @Test
  public void webViewFollowsTheActivityAndClosingAnswersWhatWaits() throws Exception {
    launch();
    // The WebView must be resumed and paused along with the activity.
    assertTrue(shadowOf(web).wasOnResumeCalled());
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    final var picker = new Answer();
    chrome().onShowFileChooser(web, picker, new Params(Params.MODE_OPEN));
    final var camera = ask();
    // Destroying the activity must answer a pending chooser with null and deny a pending camera
    // request.
    controller.stop().destroy();
    assertTrue(picker.answered && picker.value == null);
    assertTrue(camera.denied);
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void pageIsServedWithItsScriptAndNoInlineScript() throws Exception {
    launch();
    final var page = new String(serve(HOME, "GET").getData().readAllBytes(), StandardCharsets.UTF_8);
    // The group captures each script tag's attributes. Every tag must name a src, since the policy
    // forbids inline script.
    final var scripts = Pattern.compile("<script([^>]*)>").matcher(page);
    var count = 0;
    while (scripts.find()) {
      final var src = Pattern.compile("src=\"([^\"]+)\"").matcher(scripts.group(1));
      assertTrue("inline script", src.find());
      // The src value is appended to HOME and must be served as JavaScript.
      final var script = serve(HOME + src.group(1), "GET");
      assertEquals(200, script.getStatusCode());
      assertEquals("text/javascript", script.getMimeType());
      count++;
    }
    // The page must carry exactly one script tag.
    assertEquals(1, count);
  }
}
