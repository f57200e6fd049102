/*
 * Tests the recording bridge calls. _startRecording configures a MediaRecorder on the
 * ShadowRenderer, _stopRecording hands the stop to the next drawn frame, and _mixAudioVideo checks
 * its inputs. Setup gives Robolectric one back camera with a high-quality profile of 1920x1080 at
 * 17000000 bps with HEVC, and writes a 64x16 caption PNG into the files folder. The recorder's
 * settings are read back through its ShadowMediaRecorder.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import co.selvevik.shadow.ShadowRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class})
public class RecordingTest {
    private Host host;
    private ShadowRenderer gl;
    private File files;

    @Before
    public void start() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back; recordings without a given bitrate scale from its high profile
        // below.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
            30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.HEVC, 17000000, 30, 1920, 1080,
            MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        host = Host.start();
        gl = (ShadowRenderer) shadowOf(host.webView).getJavascriptInterface("glWidget");
        files = host.activity.getFilesDir();
        Bitmap caption = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        new File(files, "captions").mkdirs();
        // Caption paths are resolved against the files folder.
        try (FileOutputStream out = new FileOutputStream(new File(files, "captions/c.png"))) {
            caption.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startRecordingScalesTheProfileBitrateAndLoadsTheCaption() throws Exception {
        File old = new File(files, "videos/rec.mp4");
        old.getParentFile().mkdirs();
        // The start deletes any file already at the output path.
        Files.write(old.toPath(), new byte[] {1});
        // A bitrate of -1 takes the profile's bitrate, scaled by area.
        String id = host.init(() -> host.activity._startRecording("videos/rec.mp4", 1280, 720, -1, "captions/c.png"));
        assertNotNull(id);
        assertFalse(old.exists());
        ShadowRenderer.Recorder recorder = gl.recorder;
        // 17000000 * 921600 / 2073600 is 7555555.55…, kept as 7555555; the encoder also comes from
        // the profile.
        ShadowMediaRecorder shadow = org.robolectric.shadow.api.Shadow.extract(recorder);
        // 17000000 * 1280 * 720 / (1920 * 1080)
        assertEquals(7555555, shadow.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.HEVC, shadow.getVideoEncoder());
        assertEquals(1280, shadow.getVideoWidth());
        // The frame rate is 25, not the profile's 30.
        assertEquals(25, shadow.getVideoFrameRate());
        assertEquals(old.getAbsolutePath(), shadow.getOutputPath());
        // The caption is decoded into the overlay bitmap, keeping its 64-pixel width.
        assertEquals(64, recorder.overlayBitmap.getWidth());
        // The object registered for the page is the recorder's initialization.
        assertSame(recorder.initialization, host.java._getObject(id));

        // A second start is refused while recording.
        assertNull(Host.call(() -> host.activity._startRecording("videos/other.mp4", 640, 480, 1000000, null)));
    }

    @Test
    public void aGivenBitrateUsesH264AndAFailingRecorderGivesNull() {
        // Missing parent folders of the output are created.
        assertNotNull(Host.call(() -> host.activity._startRecording("new/folder/rec.mp4", 640, 480, 2000000, null)));
        assertTrue(new File(files, "new/folder").isDirectory());
        ShadowMediaRecorder shadow = org.robolectric.shadow.api.Shadow.extract(gl.recorder);
        // A given bitrate is used as is, and H264 replaces the profile's encoder.
        assertEquals(2000000, shadow.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.H264, shadow.getVideoEncoder());
        assertNull(gl.recorder.overlayBitmap);

        // Clearing the field lets another start proceed.
        gl.recorder = null;
        // A caption that fails to load makes the whole start fail and leaves no recorder.
        assertNull(Host.call(() -> host.activity._startRecording("videos/rec.mp4", 640, 480, 2000000, "captions/missing.png")));
        assertNull(gl.recorder);
    }

    @Test
    public void stopRecordingIsNullWhenNotRecordingAndElseStopsOnTheNextFrame() {
        // With nothing recording, stop returns null.
        assertNull(Host.call(host.activity::_stopRecording));
        Host.call(() -> host.activity._startRecording("videos/rec.mp4", 640, 480, 2000000, null));
        String stop = host.init(host.activity::_stopRecording);
        // The registered stop object is the recorder's stopRequest, which the next frame
        // completes.
        assertSame(host.java._getObject(stop), gl.recorder.stopRequest);
        ShadowMediaRecorder recorder = org.robolectric.shadow.api.Shadow.extract(gl.recorder);
        // The GL thread's next frame stops the recorder, answers the page and releases the recorder.
        gl.onDrawFrame(null);
        // ")" matches complete emitted with no arguments.
        assertTrue(host.emitted(stop, "complete", ")"));
        assertNull(gl.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // With the recorder released and cleared, a new start succeeds.
        assertNotNull(Host.call(() -> host.activity._startRecording("videos/rec.mp4", 640, 480, 2000000, null)));
    }

    @Test
    public void mixNeedsBothFiles() throws Exception {
        Files.write(new File(files, "video.mp4").toPath(), new byte[] {1});
        // Either missing input gives null.
        assertNull(Host.call(() -> host.activity._mixAudioVideo("none.mp4", "audio.m4a", "out/mix.mp4")));
        assertNull(Host.call(() -> host.activity._mixAudioVideo("video.mp4", "none.m4a", "out/mix.mp4")));
        // The output folder exists even though both mixes failed.
        assertTrue(new File(files, "out").isDirectory());
    }
}
