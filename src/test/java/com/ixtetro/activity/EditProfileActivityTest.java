/*
 * Checks the profile editor screen, which runs a local HTTP server on proxyThread's port and loads
 * its page in the WebView. The first test reads the page and an empty profile, gets a
 * line-numbered error for invalid content, saves a valid profile, and opens the external-editor
 * dialog, which shows the Wi-Fi address with the same port. The second test imports a .conf file
 * as a profile named after the file and then reopens it by name.
 */
package com.ixtetro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.Application;
import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.widget.*;
import com.ixtetro.*;
import com.ixtetro.core.manager.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    /**
     * A valid profile: one HTTP proxy and a FINAL rule to it.
     */
    private static final String PROFILE = "[Proxy]\nhk = http, 127.0.0.1, 8080\n[Rule]\nFINAL,hk\n";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A request of the editor page: status code and text. */
    private static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void editorPageServesAndSavesTheProfileAndShowsTheExternalAddress() throws Exception {
        ActivityController<EditProfileActivity> controller = Screens.launched(EditProfileActivity.class,
                EditProfileActivity::launch);
        EditProfileActivity screen = controller.get();
        // The page loads only once the server has a port, so the test waits for the WebView's
        // first URL.
        Screens.waitFor(() -> shadowOf(screen.mWebView).getLastLoadedUrl() != null);
        String base = "http://127.0.0.1:" + screen.proxyThread.port;
        assertEquals(base + "?in_app=true", shadowOf(screen.mWebView).getLastLoadedUrl());
        assertTrue(request(base + "/?in_app=true", null).contains("<textarea"));
        // With no profile, the endpoint returns an empty, invalid one with id 0.
        assertEquals("200 {\"name\":\"\",\"content\":\"\",\"valid\":false,\"id\":0}", request(base + "/profile", null));
        assertTrue(request(base + "/profile", "{\"name\":\"Home\",\"content\":\"[Rule]\\nFINAL\"}").startsWith("400 line 2"));
        assertEquals("200 Saved", request(base + "/profile",
                "{\"name\":\"Home\",\"content\":\"" + PROFILE.replace("\n", "\\n") + "\"}"));
        assertEquals(PROFILE, ProfileManager.findProfile("Home").content);

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 7}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(screen).clickMenuItem(R.id.external_editor);
        assertTrue(screen.proxyThread.externalEditing);
        assertTrue(((TextView) Screens.dialog().findViewById(R.id.text)).getText().toString()
                .contains("http://10.0.0.7:" + screen.proxyThread.port));
        assertNotNull(((ImageView) Screens.dialog().findViewById(R.id.image)).getDrawable());

        // Destroying the screen must stop the server thread.
        controller.pause().stop().destroy();
        Screens.waitFor(() -> !screen.proxyThread.isAlive());
    }

    @Test
    public void profileFileIsImportedAndAnExistingOneOpensForEditing() throws Exception {
        // The file's base name, Office, becomes the profile name, and the importer finishes once
        // it has saved.
        File file = new File(app.getCacheDir(), "Office.conf");
        Files.writeString(file.toPath(), PROFILE);
        EditProfileActivity importer = Screens.launched(EditProfileActivity.class,
                host -> EditProfileActivity.launchWithUri(host, Uri.fromFile(file))).get();
        Screens.waitFor(importer::isFinishing);
        assertEquals(PROFILE, ProfileManager.findProfile("Office").content);

        // launchWithName opens the existing profile, and the endpoint returns it by name.
        ActivityController<EditProfileActivity> editor = Screens.launched(EditProfileActivity.class,
                host -> EditProfileActivity.launchWithName(host, "Office"));
        assertTrue(request("http://127.0.0.1:" + editor.get().proxyThread.port + "/profile", null)
                .contains("\"name\":\"Office\""));
        editor.destroy();
    }
}
