/*
 * Each time a page finishes loading, starts a new background thread that runs WarmUpTask's
 * requests to the pet API.
 */
package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrotec.pet.PetService;

public final class PetWebViewClient extends WebViewClient {
    public final PetService service;

    public PetWebViewClient(PetService service) {
        this.service = service;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // A separate thread is used because the warm-up makes blocking network calls and sleeps.
        new Thread(new WarmUpTask()).start();
    }
}
