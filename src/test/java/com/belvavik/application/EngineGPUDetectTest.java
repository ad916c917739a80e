/*
 * Checks that EngineGPUInfo turns each GL extension string into its texture format, reads the
 * extensions through glGetString again each time its static info is cleared, and converts format
 * names back and forth. A second test places an expansion file in the app's OBB directory, starts
 * EngineDownloaderActivity, and expects the game activity it launches to report that file's path
 * and draw a first frame.
 */
package com.belvavik.application;

import static com.belvavik.application.EngineGPUInfo.*;
import static com.belvavik.host.GameHost.awaitEngineLog;
import static org.junit.Assert.*;

import android.content.Context;

import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.microedition.khronos.opengles.GL10;

@RunWith(HostTestRunner.class)
public class EngineGPUDetectTest {
    /**
     * Clears the static mGPUInfo field first, so the next query detects the formats again instead
     * of reusing info from an earlier case, then sets the GL_EXTENSIONS string GameHost serves.
     */
    private static void extensions(String extensions) {
        ReflectionHelpers.setStaticField(EngineGPUInfo.class, "mGPUInfo", null);
        GameHost.setGLString(GL10.GL_EXTENSIONS, extensions);
    }

    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
        // Leaves the static GPU info cleared, so the next test starts without a detected result.
        extensions("");
    }

    @Test
    public void extensionsTellTheFormatsApartThroughAPbufferAndNamesRoundTrip() throws Exception {
        String[] names = { "GL_OES_compressed_ETC1_RGB8_texture", "GL_IMG_texture_compression_pvrtc", "GL_EXT_texture_compression_s3tc",
            "GL_OES_texture_compression_S3TC", "GL_AMD_compressed_ATC_texture", "GL_ATI_texture_compression_atitc", "GL_OES_depth24" };
        // Formats pair with names by index: both S3TC names give TEXTURE_FORMAT_S3TC, both ATC
        // names give TEXTURE_FORMAT_ATC, and GL_OES_depth24, which names no compression, gives
        // TEXTURE_FORMAT_NONE.
        int[] formats = { TEXTURE_FORMAT_ETC1, TEXTURE_FORMAT_PVRTC, TEXTURE_FORMAT_S3TC, TEXTURE_FORMAT_S3TC, TEXTURE_FORMAT_ATC,
            TEXTURE_FORMAT_ATC, TEXTURE_FORMAT_NONE };
        for (int i = 0; i < names.length; i++) {
            extensions(names[i]);
            int reads = GameHost.glCallCount("glGetString");
            assertEquals(names[i], formats[i], getTextureFormats());
            // The count has to grow, which shows the format came from a fresh glGetString read
            // after mGPUInfo was cleared.
            assertTrue(GameHost.glCallCount("glGetString") > reads);
            assertEquals(formats[i], textureFormatFromString(textureFormatToString(formats[i])));
        }
        try {
            // A name with no matching format must throw, and any exception type passes.
            textureFormatFromString("astc");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void anExpansionFileOnTheDeviceReachesTheGame() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        Context app = RuntimeEnvironment.getApplication();
        // The file name is main.1.<package name>.obb inside the app's OBB directory, which sits on
        // the external dir added above, and createNewFile must report the file as new.
        File obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        GameHost.launch(EngineDownloaderActivity.class, null);
        GameHost.await(() -> GameHost.game() != null, "the game");
        assertEquals(obb.getAbsolutePath(), GameHost.game().get().getObbPath());
        awaitEngineLog("first frame");
    }
}
