/*
 * Hosts a single-page web app in a WebView and serves it only from bundled assets under a fixed
 * https origin by intercepting every request. It also connects the page to the camera permission,
 * the system photo picker and JPEG export. A camera request waits in camera until the runtime
 * permission answer arrives, and a file input's callback waits in picker until onActivityResult.
 * The page calls saveJpeg or shareJpeg on the bridge; export checks the data URL on a
 * single-thread executor, then writes it to MediaStore or builds a share chooser through
 * SnapProvider. onDestroy answers pending callbacks before tearing the WebView down.
 */
package au.mimera.mysnap;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends Activity {
  private static final String HOST = "mysnap.example";
  private static final String HOME = "https://" + HOST + "/";
  /**
   * Request codes that route answers back: CAMERA to onRequestPermissionsResult and PICK to
   * onActivityResult.
   */
  private static final int CAMERA = 10;
  private static final int PICK = 20;
  /**
   * One thread runs the startup purge and every export in order; after onDestroy shuts it down,
   * export returns at once.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Set before an export is queued and cleared in that task's finally block, so a second save or
   * share is refused while one is running.
   */
  private final AtomicBoolean exporting = new AtomicBoolean();
  private WebView web;
  /**
   * Pending page camera request waiting for the runtime permission answer; onPermissionRequest
   * denies others while this is set.
   */
  private PermissionRequest camera;
  /**
   * Pending file-chooser callback; whoever clears it first also answers it, so the page's input is
   * not left waiting.
   */
  private ValueCallback<Uri[]> picker;
  /**
   * Without multiple, onActivityResult keeps at most the first picked item.
   */
  private boolean multiple;

  @Override
  @SuppressWarnings("deprecation")
  protected void onCreate(final Bundle saved) {
    super.onCreate(saved);
    final var root = new FrameLayout(this);
    root.setBackgroundColor(0xfff8f7f2);
    // On API 30 and later the window draws edge to edge, and root is padded by bar, cutout and
    // keyboard insets so the page stays clear of them; returning CONSUMED keeps the insets from
    // reaching the WebView too.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        final var bars = insets.getInsets(
            WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime()
        );
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    web = new WebView(this);
    web.setBackgroundColor(0xfff8f7f2);
    root.addView(web);
    setContentView(root);
    // On API 33 and later this dispatcher takes back presses; older versions reach back() through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back
      );
    }
    final var settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    // With network loads blocked, the page depends on the responses that shouldInterceptRequest
    // supplies.
    settings.setBlockNetworkLoads(true);
    // Lets media, such as a camera preview, start without a tap.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      settings.setAlgorithmicDarkeningAllowed(false);
    web.setWebViewClient(new LocalOnly());
    web.setWebChromeClient(new Chrome());
    // The page reaches this bridge as window.MySnapAndroid; onDestroy removes it before destroying
    // the WebView.
    web.addJavascriptInterface(new Export(), "MySnapAndroid");
    web.loadUrl(HOME);
    // Deletes shared files older than a day off the UI thread at startup.
    io.execute(
        () -> SnapProvider.purge(getApplicationContext())
    );
  }

  /**
   * Compares the encoded authority exactly, so HOST with an explicit port or user info fails the
   * check.
   */
  private static boolean local(final Uri uri) {
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getEncodedAuthority());
  }

  /**
   * Empty 404 returned for every refused request.
   */
  private static WebResourceResponse blocked() {
    return new WebResourceResponse(
        "text/plain", "UTF-8", 404, "Not found", null,
        new ByteArrayInputStream(new byte[0])
    );
  }

  /**
   * Clears the field before answering, so a later call such as the one in onDestroy does nothing;
   * only video capture is granted, even if audio was also asked for.
   */
  private void finishCamera(final boolean grant) {
    final var request = camera;
    camera = null;
    if (request == null) return;
    if (grant) request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
    else request.deny();
  }

  @Override
  public void onRequestPermissionsResult(
      final int request, final String[] permissions, final int[] results
  ) {
    super.onRequestPermissionsResult(request, permissions, results);
    // An empty results array counts as a denial.
    if (request == CAMERA)
      finishCamera(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override
  protected void onActivityResult(final int request, final int result, final Intent data) {
    super.onActivityResult(request, result, data);
    // Results for other codes, or results after the callback was answered elsewhere, are ignored.
    if (request != PICK || picker == null) return;
    final var callback = picker;
    picker = null;
    final var items = new ArrayList<Uri>();
    if (result == RESULT_OK && data != null) {
      final var clip = data.getClipData();
      // Without ClipData the single data URI is read; with ClipData only the first item is read
      // unless multiple is set, so three picks give count 3 with multiple and 1 without.
      final var count = clip == null || !multiple ? 1 : clip.getItemCount();
      for (var i = 0; i < count; i++) {
        final var uri = clip == null ? data.getData() : clip.getItemAt(i).getUri();
        if (uri == null || !"content".equals(uri.getScheme())) continue;
        try {
          final var type = getContentResolver().getType(uri);
          if (type != null && type.startsWith("image/") && !type.contains("svg")) items.add(uri);
        } catch (final RuntimeException ignored) {
        }
      }
      if (items.isEmpty()) message("Please choose a photo");
    }
    // Null is passed when nothing was kept, which the WebView takes as a cancelled choice.
    callback.onReceiveValue(items.isEmpty() ? null : items.toArray(new Uri[0]));
  }

  /**
   * Posted to the UI thread because export calls it from the io thread.
   */
  private void message(final String text) {
    runOnUiThread(
        () -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show()
    );
  }

  private void export(final String data, final boolean share) {
    if (io.isShutdown()) return;
    // compareAndSet lets only one caller claim the export slot.
    if (!exporting.compareAndSet(false, true)) {
      message("Finishing the previous export");
      return;
    }
    io.execute(() -> {
      try {
        // Caps the data URL at 24 × 1024 × 1024 = 25,165,824 characters and requires the JPEG
        // base64 prefix; any failure here lands in the catch as a failed save or share.
        if (
            data == null || data.length() > 24L * 1024 * 1024
                || !data.startsWith("data:image/jpeg;base64,")
        ) throw new IOException();
        // 23 is the length of the data:image/jpeg;base64, prefix, so only the payload is decoded;
        // malformed base64 throws IllegalArgumentException, which the RuntimeException catch
        // handles.
        final var bytes = Base64.decode(data.substring(23), Base64.NO_WRAP);
        // Require JPEG start-of-image and end-of-image markers
        if (
            bytes.length < 4 || bytes[0] != (byte) 0xff || bytes[1] != (byte) 0xd8
                || bytes[bytes.length - 2] != (byte) 0xff || bytes[bytes.length - 1] != (byte) 0xd9
        ) throw new IOException();
        if (share) {
          // The chooser is built on io because it writes the staged file; only startActivity runs
          // on the UI thread.
          final var sheet = SnapProvider.chooser(this, bytes);
          runOnUiThread(() -> {
            // The activity may have finished while the file was written, in which case the chooser
            // is not started.
            if (isFinishing() || isDestroyed()) return;
            try {
              startActivity(sheet);
            } catch (final android.content.ActivityNotFoundException ignored) {
              message("No sharing app available");
            }
          });
        } else {
          save(bytes);
          message("Saved to Pictures/MySnap");
        }
      } catch (final IOException | RuntimeException ignored) {
        message(share ? "Couldn’t share photo" : "Couldn’t save photo");
      } finally {
        // Released on success or failure; for a share this happens once the chooser is posted, not
        // when sharing ends.
        exporting.set(false);
      }
    });
  }

  private void save(final byte[] bytes) throws IOException {
    final var resolver = getContentResolver();
    final var values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, "MySnap-" + System.currentTimeMillis() + ".jpg");
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MySnap");
    // IS_PENDING keeps the new entry hidden from other apps until the bytes are written and it is
    // set back to 0.
    values.put(MediaStore.Images.Media.IS_PENDING, 1);
    final var uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) throw new IOException();
    var complete = false;
    try {
      try (var out = resolver.openOutputStream(uri)) {
        if (out == null) throw new IOException();
        out.write(bytes);
      }
      values.clear();
      values.put(MediaStore.Images.Media.IS_PENDING, 0);
      // Any row count other than one is treated as a failure, so the finally block deletes the
      // entry.
      if (resolver.update(uri, values, null, null) != 1) throw new IOException();
      complete = true;
    } finally {
      // Remove the half-written entry on any failure
      if (!complete) resolver.delete(uri, null, null);
    }
  }

  private void back() {
    // Let the page handle back first; close only if it declines
    web.evaluateJavascript(
        "typeof window.mySnapBack==='function' && !!window.mySnapBack()",
        value -> {
          // evaluateJavascript reports the result as JSON text, so only a literal true keeps the
          // activity open; false, null or a missing hook finishes it, and isDestroyed guards a
          // callback that arrives after teardown.
          if (!"true".equals(value) && !isDestroyed()) finish();
        }
    );
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    // Pre-API-33 path into the same page-first back handling.
    back();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Keeps the WebView's paused state in step with the activity.
    web.onResume();
  }

  @Override
  protected void onPause() {
    web.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Answers a pending chooser and denies a pending camera request before the WebView is detached
    // and destroyed.
    if (picker != null) picker.onReceiveValue(null);
    picker = null;
    finishCamera(false);
    web.removeJavascriptInterface("MySnapAndroid");
    ((ViewGroup) web.getParent()).removeView(web);
    web.destroy();
    // Queued tasks still finish, but later bridge calls stop at the isShutdown check.
    io.shutdown();
    super.onDestroy();
  }

  /**
   * Confines navigation and every subresource request to bundled assets under HOST.
   */
  private final class LocalOnly extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      final var url = request.getUrl();
      // Returning true cancels the load, so only a top-level load of / or /index.html on the local
      // origin proceeds; other links and subframe navigations are dropped.
      return !local(url) || !request.isForMainFrame()
          || !"/".equals(url.getPath()) && !"/index.html".equals(url.getPath());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
        final WebView view, final WebResourceRequest request
    ) {
      final var url = request.getUrl();
      if (!local(url) || !"GET".equals(request.getMethod())) return blocked();
      var path = url.getPath();
      // The root path serves the entry page.
      if ("/".equals(path)) path = "/index.html";
      // getPath is already decoded, so /a%20b.png becomes /a b.png and the space fails this
      // allow-list; rejecting .. keeps the asset name inside the assets tree.
      if (path == null || path.contains("..") || !path.matches("/[a-zA-Z0-9._/-]+"))
        return blocked();
      // The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and the
      // whole path becomes the lookup key.
      final var extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
      final String type;
      switch (extension) {
        case "html" -> {
          // Only the entry page may be served as HTML.
          if (!"/index.html".equals(path)) return blocked();
          type = "text/html";
        }
        case "css" -> type = "text/css";
        case "js", "mjs" -> type = "text/javascript";
        case "svg" -> type = "image/svg+xml";
        case "webmanifest" -> type = "application/manifest+json";
        case "woff2" -> type = "font/woff2";
        case "webp" -> type = "image/webp";
        // Other extensions use the platform table, and an unknown one yields null and a 404.
        default -> type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      }
      if (type == null) return blocked();
      // The same no-sniff, no-store and content-policy headers go on every asset served.
      final var headers = new HashMap<String, String>();
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("Cache-Control", "no-store");
      headers.put(
          "Content-Security-Policy",
          "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
              + "img-src 'self' blob: data:; media-src 'self' blob:; font-src 'self' data:; "
              + "manifest-src 'self'; connect-src 'self' data: blob:; frame-src 'none'; "
              + "object-src 'none'; base-uri 'none'; form-action 'none'"
      );
      try {
        return new WebResourceResponse(
            type, type.startsWith("text/") ? "UTF-8" : null, 200, "OK",
            headers, getAssets().open(path.substring(1))
        );
      } catch (final IOException ignored) {
        return blocked();
      }
    }
  }

  private final class Chrome extends WebChromeClient {
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
      // Denies requests from other origins, requests made while one is pending, and requests that
      // do not include video capture.
      if (
          !local(request.getOrigin()) || camera != null
              || !Arrays.asList(request.getResources())
              .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
      ) {
        request.deny();
        return;
      }
      camera = request;
      // If the permission is already held the request is granted now; otherwise the answer comes
      // through onRequestPermissionsResult.
      if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        finishCamera(true);
      else requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA);
    }

    @Override
    public void onPermissionRequestCanceled(final PermissionRequest request) {
      // Identity comparison; dropping the pending request means a later permission answer finds
      // nothing to grant.
      if (camera == request) camera = null;
    }

    @Override
    public boolean onShowFileChooser(
        final WebView view, final ValueCallback<Uri[]> callback, final FileChooserParams params
    ) {
      // A newer chooser cancels an unanswered older one with null.
      if (picker != null) picker.onReceiveValue(null);
      picker = callback;
      multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
      final var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("image/*")
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
      try {
        startActivityForResult(intent, PICK);
      } catch (final android.content.ActivityNotFoundException ignored) {
        picker = null;
        callback.onReceiveValue(null);
        message("No photo picker available");
      }
      // Returning true tells the WebView the callback will be answered.
      return true;
    }
  }

  /**
   * Methods exposed to the page; the WebView calls them on its own background thread, not the UI
   * thread.
   */
  private final class Export {
    @JavascriptInterface
    public void saveJpeg(final String data) {
      export(data, false);
    }

    @JavascriptInterface
    public void shareJpeg(final String data) {
      export(data, true);
    }
  }
}
