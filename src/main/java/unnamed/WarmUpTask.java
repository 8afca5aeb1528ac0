/*
 * Sends two GET requests to the pet API's warm endpoint, 1.8 s apart. It reads one byte of each
 * reply and ignores every error; it blocks throughout, so it runs on its own thread.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;

public final class WarmUpTask implements Runnable {
    @Override
    public final void run() {
        for (int i = 0; i < 2; i++) {
            try {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(System.getProperty("pet.api", "https://pet-api.example") + "/api/warm").openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "keep-alive");
                    // Reading a single byte waits until the server starts answering, without
                    // reading the rest of the body.
                    conn.getInputStream().read();
                } catch (Throwable ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // The sleep also follows the last request. An interrupt ends the wait early and
                // the loop simply continues.
                Thread.sleep(1800L);
            } catch (Throwable ignored) {
            }
        }
    }
}
