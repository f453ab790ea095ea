/*
 * The jobs of MainActivity and SnapProvider, run as the manifest joins them: the activity that
 * Start launches, the clients and the bridge that it hands its WebView, and the provider that the
 * manifest registers, reached through a ContentResolver.
 */
package au.mimera.mysnap;

import static au.mimera.mysnap.Start.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://mysnap.example/";
  private final android.app.Application app = RuntimeEnvironment.getApplication();
  private ActivityController<? extends Activity> controller;
  private MainActivity activity;
  private WebView web;

  private void launch() throws Exception {
    controller = Start.launch();
    activity = (MainActivity) controller.get();
    web = Start.web(activity);
  }

  /** Runs the main looper until what the io thread posted shows. */
  private static void await(final BooleanSupplier done) throws InterruptedException {
    for (var i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
  }

  private WebResourceResponse serve(final String url, final String method) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, method, true));
  }

  @Test
  public void startLoadsHomeAndPurgesDayOldSharedFiles() throws Exception {
    final var shared = new File(app.getCacheDir(), "shared");
    assertTrue(shared.mkdirs());
    final var old = new File(shared, "old.jpg");
    final var fresh = new File(shared, "fresh.jpg");
    assertTrue(old.createNewFile() && fresh.createNewFile());
    assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
    launch();
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    await(() -> !old.exists());
    assertTrue(fresh.exists());
  }

  @Test
  public void pageIsServedWithItsScriptAndNoInlineScript() throws Exception {
    launch();
    final var page = new String(serve(HOME, "GET").getData().readAllBytes(), StandardCharsets.UTF_8);
    final var scripts = Pattern.compile("<script([^>]*)>").matcher(page);
    var count = 0;
    while (scripts.find()) {
      final var src = Pattern.compile("src=\"([^\"]+)\"").matcher(scripts.group(1));
      assertTrue("inline script", src.find());
      final var script = serve(HOME + src.group(1), "GET");
      assertEquals(200, script.getStatusCode());
      assertEquals("text/javascript", script.getMimeType());
      count++;
    }
    assertEquals(1, count);
  }
}
