/*
 * Runs a command string in the service's WebView by passing it, unescaped, to the page's
 * window.__petCommand handler. Any evaluation error is swallowed.
 */
package unnamed;

import com.melrotec.pet.PetService;

public final class CommandTask implements Runnable {
    public final PetService service;
    public final String command;

    public CommandTask(PetService service, String command) {
        this.service = service;
        this.command = command;
    }

    @Override
    public final void run() {
        try {
            // command must already be a valid JavaScript expression, such as quoted JSON. The &&
            // guard skips pages that do not define the handler.
            service.webView.evaluateJavascript("window.__petCommand && window.__petCommand(" + command + ")", null);
        } catch (Exception ignored) {
        }
    }
}
