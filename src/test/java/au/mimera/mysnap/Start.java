/*
 * Starts the app in Robolectric, its host here, as Android does: the launcher intent is resolved
 * from the manifest and its activity created, started and resumed. Prints the URL that the WebView
 * loaded and what the activity's own WebViewClient serves for it. The README's start command runs
 * it; the test command does not.
 */
package au.mimera.mysnap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
  static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    final var context = RuntimeEnvironment.getApplication();
    final var intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    final var type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The WebView that MainActivity puts inside its root layout. */
  static WebView web(final Activity activity) {
    final ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static WebResourceRequest request(final String url, final String method, final boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void start() throws Exception {
    final var web = web(launch().get());
    final var url = shadowOf(web).getLastLoadedUrl();
    final var response = shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, request(url, "GET", true));
    final var head = response.getData().readNBytes(300);
    System.out.println("Loaded " + url + "\nServed " + response.getStatusCode() + " "
        + response.getMimeType() + ":\n" + new String(head, StandardCharsets.UTF_8));
  }
}
