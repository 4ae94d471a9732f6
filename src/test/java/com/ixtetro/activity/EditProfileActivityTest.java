package com.ixtetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtetro.R;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.log.AppHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private static final String PROFILE = "[Proxy]\nhk = http, 127.0.0.1, 8080\n[Rule]\nFINAL,hk\n";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The page's request: status code and text. */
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
        AppHolder.init(app);
        ActivityController<EditProfileActivity> controller = Screens.launched(EditProfileActivity.class,
                EditProfileActivity::launch);
        EditProfileActivity screen = controller.get();
        Screens.waitFor(() -> shadowOf(screen.mWebView).getLastLoadedUrl() != null);
        String base = "http://127.0.0.1:" + screen.proxyThread.port;
        assertEquals(base + "?in_app=true", shadowOf(screen.mWebView).getLastLoadedUrl());
        assertTrue(request(base + "/?in_app=true", null).contains("<textarea"));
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
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString()
                .contains("http://10.0.0.7:" + screen.proxyThread.port));
        assertNotNull(((android.widget.ImageView) dialog.findViewById(R.id.image)).getDrawable());

        controller.pause().stop().destroy();
        Screens.waitFor(() -> !screen.proxyThread.isAlive());
    }

    @Test
    public void profileFileIsImportedAndAnExistingOneOpensForEditing() throws Exception {
        AppHolder.init(app);
        File file = new File(app.getCacheDir(), "Office.conf");
        Files.write(file.toPath(), PROFILE.getBytes(StandardCharsets.UTF_8));
        EditProfileActivity importer = Screens.launched(EditProfileActivity.class,
                host -> EditProfileActivity.launchWithUri(host, Uri.fromFile(file))).get();
        Screens.waitFor(importer::isFinishing);
        assertEquals(PROFILE, ProfileManager.findProfile("Office").content);

        EditProfileActivity editor = Screens.launched(EditProfileActivity.class,
                host -> EditProfileActivity.launchWithName(host, "Office")).get();
        assertTrue(request("http://127.0.0.1:" + editor.proxyThread.port + "/profile", null)
                .contains("\"name\":\"Office\""));
    }
}
